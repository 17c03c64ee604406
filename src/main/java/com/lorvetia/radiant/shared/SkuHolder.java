package com.lorvetia.radiant.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * This object is used to hold a List of inApp (Sku based) purchases, subscriptions and products
 */
public class SkuHolder {

    private List<String> subsSkus;
    private List<String> prodSkus;
    
    private String activeSub;

    public SkuHolder () {
        subsSkus=new ArrayList<String>();
        prodSkus=new ArrayList<String>();
    }

    public List<String> getSubsSkus() {
        return subsSkus;
    }

    public void setSubsSkus(List<String> subsSkus) {
        this.subsSkus = subsSkus;
    }

    public List<String> getProdSkus() {
        return prodSkus;
    }

    public void setProdSkus(List<String> prodSkus) {
        this.prodSkus = prodSkus;
    }
    
    /**
     * Duplicates are kept; nothing checks whether a sku is already listed.
     */
    public void addSubsSku(String s) {
        this.subsSkus.add(s);
    }
    
    public void addProdSku(String s) {
        this.prodSkus.add(s);
    }
    
    /**
     * This is a shortcut to append the lists together for iterative
     * comparison of one sku to all available products
     * 
     * @return
     */
    public List<String> getAllSkus() {
        // Subscriptions come first, then products. For example, subs [a, b] and products [c] give
        // [a, b, c]. The result is a new list, so changes to it do not reach the holder.
        List<String> hlSkus=new ArrayList<String>();
        hlSkus.addAll(this.subsSkus);
        hlSkus.addAll(this.prodSkus);
        
        return hlSkus;
    }

    public String getActiveSub() {
        return activeSub;
    }

    public void setActiveSub(String activeSub) {
        this.activeSub = activeSub;
    }
}
