/*
 * Holds sharing details for one keyed item: an owner, lists of target users and target groups, a
 * make-public flag, a message, a content type, a share date and a price in cents. The target lists
 * start empty and grow through addTargetUser and addTargetGroup, or are replaced through the
 * setters. The class inherits Serializable from RADIANTObject.
 */
package com.lorvetia.radiant.shared;

import java.util.ArrayList;
import java.util.List;

public class SharedContent extends RADIANTObject {
    
    /**
     * Price in whole cents as an int; 0 when never set.
     */
    int _priceCents;
    
    /**
     * Both target lists start empty rather than null, so the add methods work on new objects.
     * After set_targetUsers(null) or set_targetGroups(null), the matching add method throws
     * NullPointerException.
     */
    List<String> _targetUsers=new ArrayList<String>();
    List<String> _targetGroups=new ArrayList<String>();
    /**
     * Defaults to false, not null.
     */
    Boolean _makePublic=false;

    String _message;
    Constants.CONTENT_TYPE _typeOfContent;
    String _dateShared;
    
    public SharedContent () {
        super();
    }


    /**
     * @param key
     * @param ownerEmail
     * @param message
     * @param typeOfContent
     * @param dateShared
     */
    public SharedContent(String key, String ownerEmail, String message,
            Constants.CONTENT_TYPE typeOfContent, String dateShared) {
        super();
        this.set_key(key);
        this.set_owner(ownerEmail);
        this._message = message;
        this._typeOfContent = typeOfContent;
        this._dateShared = dateShared;
    }


    public Constants.CONTENT_TYPE get_typeOfContent() {
        return _typeOfContent;
    }


    public void set_typeOfContent(Constants.CONTENT_TYPE _typeOfConent) {
        this._typeOfContent = _typeOfConent;
    }


    public String get_message() {
        return _message;
    }


    public void set_message(String _message) {
        this._message = _message;
    }


    public List<String> get_targetUsers() {
        return _targetUsers;
    }


    public void set_targetUsers(List<String> _targetUsers) {
        this._targetUsers = _targetUsers;
    }
    
    public void addTargetUser(String user) {
        this._targetUsers.add(user);
    }


    public List<String> get_targetGroups() {
        return _targetGroups;
    }


    public void set_targetGroups(List<String> _targetGroups) {
        this._targetGroups = _targetGroups;
    }
    
    public void addTargetGroup(String group) {
        this._targetGroups.add(group);
    }


    public String get_dateShared() {
        return _dateShared;
    }


    public void set_dateShared(String _dateShared) {
        this._dateShared = _dateShared;
    }


    public Boolean get_makePublic() {
        return _makePublic;
    }


    public void set_makePublic(Boolean _makePublic) {
        this._makePublic = _makePublic;
    }


    public int get_priceCents() {
        return _priceCents;
    }


    public void set_priceCents(int _priceCents) {
        this._priceCents = _priceCents;
    }
}
