/*
 * Adds a creator, an owner and two Boolean flags named local and cloud on top of RADIANTBase, as
 * plain get/set pairs with no checks. The Boolean fields stay null until set, so callers must
 * check for null before unboxing them.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;

public class RADIANTObject extends RADIANTBase implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String _creator;
	private String _owner;
	
	private Boolean _local;
	private Boolean _cloud;
	
	/**
	 * @return the _owner
	 */
	public String get_owner() {
		return _owner;
	}

	/**
	 * @param _owner the _owner to set
	 */
	public void set_owner(String _owner) {
		this._owner = _owner;
	}
	
	public Boolean get_local() {
		return _local;
	}
	public void set_local(Boolean _local) {
		this._local = _local;
	}
	public Boolean get_cloud() {
		return _cloud;
	}
	public void set_cloud(Boolean _cloud) {
		this._cloud = _cloud;
	}
	public String get_creator() {
		return _creator;
	}
	public void set_creator(String _creator) {
		this._creator = _creator;
	}
}
