/*
 * update receives the notifying RADIANTObservable and an untyped argument.
 */
package com.lorvetia.radiant.shared;

public interface RADIANTObserver {
	public void update(RADIANTObservable o, Object arg);
}
