package com.lorvetia.radiant.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds observers that are told when the object changes. The observers are transient, so they
 * stay out of Gson and Java serialization.
 */
public class RADIANTObservable {

	private transient List<RADIANTObserver> observers;
	private transient boolean changed;

	/**
	 * An observer already added is not added again.
	 */
	public synchronized void addObserver(RADIANTObserver o) {
		if (observers == null)
			observers = new ArrayList<RADIANTObserver>();
		if (!observers.contains(o))
			observers.add(o);
	}

	protected synchronized void setChanged() {
		changed = true;
	}

	/**
	 * Calls update on each observer when the object has changed since the last notification.
	 */
	public void notifyObservers() {
		List<RADIANTObserver> toNotify;
		synchronized (this) {
			if (!changed || observers == null)
				return;
			changed = false;
			toNotify = new ArrayList<RADIANTObserver>(observers);
		}
		for (RADIANTObserver o : toNotify)
			o.update(this, null);
	}
}
