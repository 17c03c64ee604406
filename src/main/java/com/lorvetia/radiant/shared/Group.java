package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * No equals or hashCode override, so contains on _ancestors and _children compares object
 * identity. Two Group objects with the same key are both added.
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;
	private String _key;
	private String _owner;
	private String _dateCreated;
	/**
	 * Has no default, so it is null until set_active is called.
	 */
	private Boolean _active;
	private String _title;
	private String _description;
	private List<User> _members;
	private List<Group> _ancestors;
	private List<Group> _children;
	private List<User> _administrators;
	private int _whoCanSee;
	private int _whoCanJoin;
	private int _whoCanShare;
	private Boolean _updateMembers;
	private Boolean _updateRelatives;
	private Boolean _updateAdmins;
	
	/**
	 * All three constructors set the same visibility numbers and update flags. A change to one
	 * must be repeated in the others.
	 */
	public Group()
	{
		this._whoCanSee = 0;
		this._whoCanJoin = 2;
		this._whoCanShare = 1;
		this._members=new ArrayList<User>();
		this._ancestors=new ArrayList<Group>();
		this._children=new ArrayList<Group>();
		this._administrators = new ArrayList<User>();
		// Every update flag starts true.
		this._updateMembers = true;
		this._updateRelatives = true;
		this._updateAdmins = true;
	}
	
	public Group(String groupKey)
	{
		this._whoCanSee = 0;
		this._whoCanJoin = 2;
		this._whoCanShare = 1;
		this._members=new ArrayList<User>();
		this._ancestors=new ArrayList<Group>();
		this._children=new ArrayList<Group>();
		this._administrators = new ArrayList<User>();
		this._updateMembers = true;
		this._updateRelatives = true;
		this._updateAdmins = true;
		this.set_key(groupKey);
	}
	
	public Group(String groupKey, String title)
	{
		this._whoCanSee = 0;
		this._whoCanJoin = 2;
		this._whoCanShare = 1;
		this._members=new ArrayList<User>();
		this._ancestors=new ArrayList<Group>();
		this._children=new ArrayList<Group>();
		this._administrators = new ArrayList<User>();
		this._updateMembers = true;
		this._updateRelatives = true;
		this._updateAdmins = true;
		this.set_key(groupKey);
		this.set_title(title);
	}
	
	/**
	 * @return the _key
	 */
	public String get_key() {
		return _key;
	}
	/**
	 * @param _key the _key to set
	 */
	public void set_key(String _key) {
		this._key = _key;
	}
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
	/**
	 * @return the _dateCreated
	 */
	public String get_dateCreated() {
		return _dateCreated;
	}
	/**
	 * @param _dateCreated the _dateCreated to set
	 */
	public void set_dateCreated(String _dateCreated) {
		this._dateCreated = _dateCreated;
	}
	
	/**
	 * @return the _active
	 */
	public Boolean get_active() {
		return _active;
	}
	/**
	 * @param _active the _active to set
	 */
	public void set_active(Boolean _active) {
		this._active = _active;
	}
	/**
	 * @return the _title
	 */
	public String get_title() {
		return _title;
	}
	/**
	 * @param _title the _title to set
	 */
	public void set_title(String _title) {
		this._title = _title;
	}
	
	/**
	 * @return the _description
	 */
	public String get_description() {
		return _description;
	}
	/**
	 * @param _description the _description to set
	 */
	public void set_description(String _description) {
		this._description = _description;
	}
	/**
	 * @return the _members
	 */
	public List<User> get_members() {
		return _members;
	}
	/**
	 * @param _members the _members to set
	 */
	public void set_members(List<User> _members) {
		this._members = _members;
	}
	/**
	 * Add a member to the group if they do not currently exist as a member
	 * @param member
	 */
	public void addMember(String member) {
		if (!this.isMember(member))
		{
			_members.add(new User(member));
		}
	}
	
	/**
	 * Matches IDs ignoring case. A null userName returns false. A stored member whose getUserID()
	 * is null throws NullPointerException.
	 */
	public boolean isMember(String userName) 
	{
		boolean returnValue = false;
		for (User u : this.get_members())
		{
			if (u.getUserID().equalsIgnoreCase(userName))
			{
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
	/**
	 * @return the _ancestors
	 */
	public List<Group> get_ancestors() {
		return _ancestors;
	}
	/**
	 * @param _ancestors the _ancestors to set
	 */
	public void set_ancestors(List<Group> _ancestors) {
		this._ancestors = _ancestors;
	}

	/**
	 * Skips only this same object, because Group does not override equals.
	 */
	public void addAncestor(Group ancestor) {
		if (!_ancestors.contains(ancestor))
		{
			_ancestors.add(ancestor);
		}
	}
	/**
	 * @return the _children
	 */
	public List<Group> get_children() {
		return _children;
	}
	/**
	 * @param _children the _children to set
	 */
	public void set_children(List<Group> _children) {
		this._children = _children;
	}
	
	/**
	 * Add a child group to the group if it does not currently exist as a child
	 * @param child
	 */
	public void addChild(Group child) {
		if (!_children.contains(child))
		{
			_children.add(child);
		}
	}
	/**
	 * @return the _administrators
	 */
	public List<User> get_administrators() {
		return _administrators;
	}
	/**
	 * @param _administrators the _administrators to set
	 */
	public void set_administrators(List<User> _administrators) {
		this._administrators = _administrators;
	}
	
	/**
	 * Like addMember, the check ignores case and a new User is built from the string.
	 */
	public void addAdministrator(String administrator) 
	{
		if (!this.isAdministrator(administrator))
		{
			_administrators.add(new User(administrator));
		}
	}
	
	/**
	 * Same matching rules as isMember: case is ignored, null input returns false, and a stored
	 * null ID throws.
	 */
	public boolean isAdministrator(String userName) 
	{
		boolean returnValue = false;
		for (User u : this.get_administrators())
		{
			if (u.getUserID().equalsIgnoreCase(userName))
			{
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * @return the _whoCanSee
	 */
	public int get_whoCanSee() {
		return _whoCanSee;
	}

	/**
	 * @param _whoCanSee the _whoCanSee to set
	 */
	public void set_whoCanSee(int _whoCanSee) {
		this._whoCanSee = _whoCanSee;
	}

	/**
	 * @return the _whoCanJoin
	 */
	public int get_whoCanJoin() {
		return _whoCanJoin;
	}

	/**
	 * @param _whoCanJoin the _whoCanJoin to set
	 */
	public void set_whoCanJoin(int _whoCanJoin) {
		this._whoCanJoin = _whoCanJoin;
	}

	/**
	 * @return the _whoCanShare
	 */
	public int get_whoCanShare() {
		return _whoCanShare;
	}

	/**
	 * @param _whoCanShare the _whoCanShare to set
	 */
	public void set_whoCanShare(int _whoCanShare) {
		this._whoCanShare = _whoCanShare;
	}
	
	/**
	 * Returns null while no title is set.
	 */
	public String toString(){
		return this.get_title();
	}

	public Boolean get_updateMembers() {
		return _updateMembers;
	}

	public void set_updateMembers(Boolean _updateMembers) {
		this._updateMembers = _updateMembers;
	}

	public Boolean get_updateRelatives() {
		return _updateRelatives;
	}

	public void set_updateRelatives(Boolean _updateRelatives) {
		this._updateRelatives = _updateRelatives;
	}

	public Boolean get_updateAdmins() {
		return _updateAdmins;
	}

	public void set_updateAdmins(Boolean _updateAdmins) {
		this._updateAdmins = _updateAdmins;
	}
}
