package com.lorvetia.radiant.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that holds the lists of content objects (cases, case packs, teaching files, tests, series and base objects).
 * 
 */
public class Inventory extends RADIANTObservable
{
	/**
	 * These lists are public and the getters return them as they are, so callers can change them
	 * directly. Such changes notify no observers.
	 */
	public List<Case> cases;
	public List<CasePack> casePacks;
	public List<TeachingFile> teachingFiles;
	public List<Test> tests;
	public List<Series> series;
	public List<RADIANTBase> baseObjects;
	
	public Inventory()
	{
		cases = new ArrayList<Case>();
		casePacks = new ArrayList<CasePack>();
		teachingFiles = new ArrayList<TeachingFile>();
		tests = new ArrayList<Test>();
		series = new ArrayList<Series>();
		baseObjects = new ArrayList<RADIANTBase>();
	}
	
	/**
	 * Reset the Inventory to empty lists.
	 */
	public void reset()
	{
		// Reset installs new list objects instead of clearing the old ones. Lists obtained earlier
		// keep their old contents, and no observer is notified.
		cases = new ArrayList<Case>();
		casePacks = new ArrayList<CasePack>();
		teachingFiles = new ArrayList<TeachingFile>();
		tests = new ArrayList<Test>();
		series = new ArrayList<Series>();
		baseObjects = new ArrayList<RADIANTBase>();		
	}
	
	/**
	 * Return a list of the keys of all cases, case packs, teaching files and tests in Inventory.
	 */
	public List<String> getAllKeys()
	{
		// Series and base objects are left out. Keys come in the order cases, case packs, teaching
		// files, tests, and duplicates are kept.
		List<String> list = new ArrayList<String>();
		for (Case c : this.cases)
			list.add(c.get_key());
		for (CasePack cp : this.casePacks)
			list.add(cp.get_key());
		for (TeachingFile tf : this.teachingFiles)
			list.add(tf.get_key());
		for (Test t : this.tests)
			list.add(t.get_key());
		return list;
	}
	
	/**
	 * Return all cases, case packs, teaching files and tests in the inventory as RADIANTBase objects.
	 */
	public List<RADIANTBase> getAllContentAsRADIANTBase()
	{
		// Each entry is a new wrapper holding only the key, the type code and canShare false, not
		// the stored object.
		List<RADIANTBase> list = new ArrayList<RADIANTBase>();
		for (Case c : this.cases)
			list.add(new RADIANTBase(c.get_key(),Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.CASE),false));
		for (CasePack cp : this.casePacks)
			list.add(new RADIANTBase(cp.get_key(),Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.CASEPACK),false));
		for (TeachingFile tf : this.teachingFiles)
			list.add(new RADIANTBase(tf.get_key(),Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.TEACHINGFILE),false));
		for (Test t : this.tests)
			list.add(new RADIANTBase(t.get_key(),Constants.CONTENT_TYPE.toInteger(Constants.CONTENT_TYPE.TEST),false));
		return list;
	}
	
	/**
	 * Return a int array of lists sizes for the size objects in Inventory.
	 */
	public int[] getCountArray()
	{
		// The index order is cases, case packs, teaching files, tests, series, base objects.
		// Callers that read by position depend on this order.
		return new int[] {
			this.cases.size(),
			this.casePacks.size(),
			this.teachingFiles.size(),
			this.tests.size(),
			this.series.size(),
			this.baseObjects.size()
		};
	}
	
	public int getTotalCount()
	{
		// Every list is counted, series and base objects included. For example, 2 cases, 1 test
		// and 3 series give 6.
		int val = 0;
		for(int i : getCountArray())
			val += i;
		
		return val;
	}
	
	
	//Getters
	public List<Case> getCases() {
		return cases;
	}

	public List<CasePack> getCasePacks() {
		return casePacks;
	}

	public List<TeachingFile> getTeachingFiles() {
		return teachingFiles;
	}

	public List<Test> getTests() {
		return tests;
	}

	public List<Series> getSeries() {
		return series;
	}
	
	public List<RADIANTBase> getBaseObjects() {
		return baseObjects;
	}
	
	//Setters
	public void setCases(List<Case> cases) {
		this.cases = cases;
		triggerObservers();
	}

	public void setCasePacks(List<CasePack> casePacks)
	{
		this.casePacks = casePacks;
		triggerObservers();
	}

	public void setTeachingFiles(List<TeachingFile> teachingFiles)
	{
		this.teachingFiles = teachingFiles;
		triggerObservers();
	}

	public void setTests(List<Test> tests)
	{
		this.tests = tests;
		triggerObservers();
	}

	public void setSeries(List<Series> series)
	{
		this.series = series;
		triggerObservers();
	}
	
	public void setBaseObjects(List<RADIANTBase> baseObjects) {
		this.baseObjects = baseObjects;
		triggerObservers();
	}
	
	//Adders
	public void addCase(Case c)
	{
		this.cases.add(c);
		triggerObservers();
	}

	public void addCasePack(CasePack cp)
	{
		this.casePacks.add(cp);
		triggerObservers();
	}

	public void addTeachingFile(TeachingFile tf)
	{
		this.teachingFiles.add(tf);
		triggerObservers();
	}

	public void addTest(Test t)
	{
		this.tests.add(t);
		triggerObservers();
	}
	
	/**
	 * Unlike the other adders, this one and addSeries do not notify observers.
	 */
	public void addBaseObject(RADIANTBase rb)
	{
		this.baseObjects.add(rb);
	}
	
	public void addSeries(Series s)
	{
		this.series.add(s);
	}
	
	private void triggerObservers() {
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Check if a Content (Case, Casepack, Test, TeachingFile) is in the inventory
	 * @param key key of desired object
	 * @return boolen, true if exists, false if not
	 */
	public boolean containsContentByKey(String key) {
		// Matching ignores case, and series and base objects are not searched. The wrapper list is
		// rebuilt on every call.
		for(RADIANTBase rb : getAllContentAsRADIANTBase()) {
			if(rb.get_key().equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * removes the local copy of a Content; content that is also in the cloud is only marked as not local
	 * @param key key of desired object
	 */
	public void deleteLocalContentByKey(String key) {
		// Only the first item whose key matches is acted on, and observers are not notified of the
		// change.
		outer: for(RADIANTBase rb : getAllContentAsRADIANTBase()) {
			if(!rb.get_key().equalsIgnoreCase(key))
				continue;
			switch(Constants.CONTENT_TYPE.fromInteger(rb.get_contentType())) {
			case CASE: 
				for(Case c : getCases()) {
					if(c.get_key().equalsIgnoreCase(key)) {
						// An item without the cloud flag is removed outright. A cloud item stays
						// in the list and is only marked as not local.
						if(!c.get_cloud())
							this.cases.remove(c);
						else
							c.set_local(false);
						// Leaving both loops right after a removal stops the for-each from
						// continuing over the changed list, which would throw
						// ConcurrentModificationException.
						break outer;
					}
				}
			break;
			case CASEPACK: 
				for(CasePack cp : getCasePacks()) {
					if(cp.get_key().equalsIgnoreCase(key)) {
						if(!cp.get_cloud())
							this.casePacks.remove(cp);
						else
							cp.set_local(false);
						break outer;
					}
				}
			break;
			case TEACHINGFILE: 
				for(TeachingFile tf : getTeachingFiles()) {
					if(tf.get_key().equalsIgnoreCase(key)) {
						if(!tf.get_cloud())
							this.teachingFiles.remove(tf);
						else
							tf.set_local(false);
						break outer;
					}
				}
			break;
			case TEST: 
				for(Test t : getTests()) {
					if(t.get_key().equalsIgnoreCase(key)) {
						if(!t.get_cloud())
							this.tests.remove(t);
						else
							t.set_local(false);
						break outer;
					}
				}
			break;
			case SERIES: 
				// only the first series is examined
				for(Series s : getSeries()) {
					if(s.get_key().equalsIgnoreCase(key))
						this.series.remove(s);
					else
						s.set_local(false);
					break outer;
				}
			break;
			default:
			break;
			}
		}
	}
}
