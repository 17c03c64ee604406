/*
 * Holds one user's profile, settings and relationships as a serializable, observable object: ID,
 * names, password hash, subscription, privacy and training values, and lists of groups, member
 * requests, approved users and messages. Identity rests on the user ID alone, compared without
 * case, so equals and hashCode let a list find a user from a User built with just an ID, as
 * addApprovedUser creates. The lists are handed out and replaced by reference. Only removeMessage
 * notifies observers; every other change is silent.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class User extends RADIANTObservable implements Serializable
{
	private static final long serialVersionUID = 1L;
	String mUserID;
	String mGivenName;
	String mFamilyName;
	String mPasswordHash;
	/**
	 * A Boolean object, so it stays null until set, unlike mAcceptedUserAgreement, which starts
	 * false.
	 */
	Boolean mKeepDevicesInSync;
	/**
	 * A new user counts as EXPIRED until a subscription status is set.
	 */
	Constants.SUBSCRIPTION_STATUS mSubscription_status = Constants.SUBSCRIPTION_STATUS.EXPIRED;
	int mPrivacyLevel = 0;
	int mTrainingStatus;
	int mTrainingLevel;
	Constants.SERVLET_RESPONSE mStatus;
	/**
	 * The lists start empty so the add methods work on a fresh User; setters store the caller's
	 * list and getters return the live list, so outside edits change this user directly.
	 */
	List<Group> groupMembership    = new ArrayList<Group>();
	List<Group> groupsOwnOrAdmin   = new ArrayList<Group>();
	List<User>  memberRequests     = new ArrayList<User>();
	List<User>  approvedUsers      = new ArrayList<User>();
	List<Message> messages         = new ArrayList<Message>();             // Contains a list of messages
	Boolean mAcceptedUserAgreement = false;

	
	public User()
	{

	}
	
	/**
	 * Sets only the ID; every other field keeps its default, which is all that equals and hashCode
	 * need.
	 */
	public User(String userID)
	{
		mUserID = userID;
	}
	
	/**
	 * Two users are the same when their IDs match, ignoring case as Group.isMember does, so lists
	 * of users find one by its ID.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o == this || (o instanceof User && mUserID != null && mUserID.equalsIgnoreCase(((User) o).mUserID));
	}

	@Override
	public int hashCode()
	{
		// Lowercases with Locale.ROOT so IDs that differ only in case, such as "Ann" and "ANN",
		// hash alike, as equals requires; a null ID hashes to 0.
		return mUserID == null ? 0 : mUserID.toLowerCase(Locale.ROOT).hashCode();
	}

	public String getUserID()
	{
		return mUserID;
	}

	public void setUserID(String userID)
	{
		mUserID = userID;
	}
	
	public String getGivenName()
	{
		return mGivenName;
	}

	public void setGivenName(String s)
	{
		mGivenName = s;
	}
	
	public String getFamilyName()
	{
		return mFamilyName;
	}

	public void setFamilyName(String s)
	{
		mFamilyName = s;
	}
	
	public Constants.SUBSCRIPTION_STATUS getSubscription_status()
	{
		return mSubscription_status;
	}

	public void setSubscription_status(Constants.SUBSCRIPTION_STATUS s)
	{
		mSubscription_status = s;
	}

	public int getmPrivacyLevel() {
		return mPrivacyLevel;
	}

	public void setmPrivacyLevel(int mPrivacyLevel) {
		this.mPrivacyLevel = mPrivacyLevel;
	}

	public int getmTrainingStatus() {
		return mTrainingStatus;
	}

	public void setmTrainingStatus(int mTrainingStatus) {
		this.mTrainingStatus = mTrainingStatus;
	}

	public int getmTrainingLevel() {
		return mTrainingLevel;
	}

	public void setmTrainingLevel(int mTrainingLevel) {
		this.mTrainingLevel = mTrainingLevel;
	}

	public String getmPasswordHash() {
		return mPasswordHash;
	}

	public void setmPasswordHash(String mPasswordHash) {
		this.mPasswordHash = mPasswordHash;
	}

	public Boolean getmKeepDevicesInSync() {
		return mKeepDevicesInSync;
	}

	public void setmKeepDevicesInSync(Boolean mKeepDevicesInSync) {
		this.mKeepDevicesInSync = mKeepDevicesInSync;
	}

	public Constants.SERVLET_RESPONSE getStatus() {
		return mStatus;
	}

	public void setStatus(Constants.SERVLET_RESPONSE mStatus) {
		this.mStatus = mStatus;
	}
	
	public List<Group> getGroupMembership() {
		return groupMembership;
	}

	public void setGroupMembership(List<Group> groupMembership) {
		this.groupMembership = groupMembership;
	}

	public void addGroupMembership(Group g) {
		this.groupMembership.add(g);
	}
	
	public List<Group> getGroupsOwnOrAdmin() {
		return groupsOwnOrAdmin;
	}

	public void setGroupsOwnOrAdmin(List<Group> groupsOwnOrAdmin) {
		this.groupsOwnOrAdmin = groupsOwnOrAdmin;
	}

	public void addGroupOwnOrAdmin(Group g) {
		this.groupsOwnOrAdmin.add(g);
	}

	public List<User> getMemberRequests() {
		return memberRequests;
	}

	public void setMemberRequests(List<User> memberRequests) {
		this.memberRequests = memberRequests;
	}

	public void addMemberRequest(User user) {
		this.memberRequests.add(user);
	}
	
	public Boolean getmAcceptedUserAgreement() {
		return mAcceptedUserAgreement;
	}

	public void setmAcceptedUserAgreement(Boolean mAcceptedUserAgreement) {
		this.mAcceptedUserAgreement = mAcceptedUserAgreement;
	}
	
	public List<User> getApprovedUsers() {
		return approvedUsers;
	}

	public void setApprovedUsers(List<User> approvedUsers) {
		this.approvedUsers = approvedUsers;
	}

	/**
	 * Stores a User carrying only the ID; because equality is by ID, contains or remove with any
	 * User of that ID still finds it.
	 */
	public void addApprovedUser(String userID) {
		this.approvedUsers.add(new User(userID));
	}
	
	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public void addMessage(Message m) {
		this.messages.add(m);
	}
	
	public void removeMessage(String key) {
		// Removes only the first message whose key matches without case. The break right after
		// remove is needed, since going on with the for-each over a list just changed would throw
		// ConcurrentModificationException. With no match, nothing changes and no observer is told.
		for (Message m: messages) {
			if (m.get_key().equalsIgnoreCase(key)) {
				this.messages.remove(m);
				triggerObservers();
				break;
			}
				
		}
	}

	/**
	 * Called only from removeMessage, after a message has been removed.
	 */
	private void triggerObservers() {
		setChanged();
		notifyObservers();
	}
	
}
