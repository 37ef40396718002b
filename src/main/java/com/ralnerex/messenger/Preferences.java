package com.ralnerex.messenger;

import unnamed.SettingsStore;

/**
 * The user's settings, read from the RMS store "preferences" when created and written back by
 * save() (AppContext.savePreferences).
 */
public final class Preferences {
	private final SettingsStore store;

	Preferences() {
		store = new SettingsStore("preferences");
	}

	public final void save() {
		store.save();
	}

	// Contacts view: dropdown indices of "sortby" and "showby", and the "hideoffline" checkbox.

	public final int getSortBy() {
		return store.getInt("sortby", 0);
	}

	public final void setSortBy(final int sortBy) {
		store.putInt("sortby", sortBy);
	}

	public final int getShowBy() {
		return store.getInt("showby", 0);
	}

	public final void setShowBy(final int showBy) {
		store.putInt("showby", showBy);
	}

	public final boolean isHideOffline() {
		return store.getBoolean("hideoffline", false);
	}

	public final void setHideOffline(final boolean hideOffline) {
		store.putBoolean("hideoffline", hideOffline);
	}

	/**
	 * The colour theme: the "customColor" dropdown index, applied as UiLayoutManager's theme
	 * index (0 to 6).
	 */
	public final int getCustomColor() {
		return store.getInt("customColor", 0);
	}

	public final void setCustomColor(final int customColor) {
		store.putInt("customColor", customColor);
	}

	public final boolean isDirectTextInput() {
		return store.getBoolean("directTextInput", false);
	}

	public final void setDirectTextInput(final boolean directTextInput) {
		store.putBoolean("directTextInput", directTextInput);
	}

	// Notifications. The sound level is the StepSlider step, 0 (silent) to 10.

	public final int getSoundLevel() {
		return store.getInt("sound", 5);
	}

	public final void setSoundLevel(final int soundLevel) {
		store.putInt("sound", soundLevel);
	}

	public final boolean isVibraEnabled() {
		return store.getBoolean("vibra", true);
	}

	public final void setVibraEnabled(final boolean vibraEnabled) {
		store.putBoolean("vibra", vibraEnabled);
	}

	/**
	 * Defaults to the device's avatar feature (JAD ralneRex-Feature-Avatar).
	 */
	public final boolean isShowDisplayPictures() {
		return store.getBoolean("showdp", AppContext.getDevice().shouldShowAvatar());
	}

	public final void setShowDisplayPictures(final boolean showDisplayPictures) {
		store.putBoolean("showdp", showDisplayPictures);
	}

	public final boolean isShowDidYouKnow() {
		return store.getBoolean("showdyk", true);
	}

	public final void setShowDidYouKnow(final boolean showDidYouKnow) {
		store.putBoolean("showdyk", showDidYouKnow);
	}

	public final boolean isShowRecentChats() {
		return store.getBoolean("showrecentchats", true);
	}

	public final void setShowRecentChats(final boolean showRecentChats) {
		store.putBoolean("showrecentchats", showRecentChats);
	}

	/**
	 * Whether the lifestream is switched on at all; the per-account switches are kept by
	 * LifestreamManager.
	 */
	public final boolean isLifestreamEnabled() {
		return store.getBoolean("lifestream", true);
	}

	public final void setLifestreamEnabled(final boolean lifestreamEnabled) {
		store.putBoolean("lifestream", lifestreamEnabled);
	}

	/**
	 * Only one chat window at a time: opening a chat closes the active one.
	 */
	public final boolean isSingleWindow() {
		return store.getBoolean("singlewindow", false);
	}

	/**
	 * Messages from senders who are not in the contact list are dropped, on networks that
	 * support that.
	 */
	public final boolean isContactsOnly() {
		return store.getBoolean("contactsonly", false);
	}

	public final void setContactsOnly(final boolean contactsOnly) {
		store.putBoolean("contactsonly", contactsOnly);
	}

	// Quick texts: the "quicktexts" panel's texts by position, once edited (null: the layout's).

	public final String getQuickText(final int index) {
		return store.getString("quicktext" + index, null);
	}

	public final void setQuickText(final int index, final String text) {
		store.putString("quicktext" + index, text);
	}

	// Language. A downloaded language ("language.txt" in RMS) sets customLanguage and its
	// locale; otherwise the phone's microedition.locale applies.

	public final void setCustomLanguage(final boolean customLanguage) {
		store.putBoolean("customlanguage", customLanguage);
	}

	/**
	 * The build the downloaded language file was fetched with.
	 */
	public final void setLanguageBuild(final int build) {
		store.putInt("languagebuild", build);
	}

	public final void setLanguage(final String language) {
		store.putString("language", language);
	}

	public final String getLanguage() {
		return store.getString("language", null);
	}

	/**
	 * Locale with '_' as separator, e.g. "en_GB".
	 */
	public final String getLocale() {
		final String language = getLanguage();
		if (store.getBoolean("customlanguage", false) && language != null) {
			return language.replace('-', '_');
		}
		return UiLayoutManager.getLocale();
	}

	// Identity and files.

	/**
	 * Assigned by the server on the first login (e_phone_uuid); null until then.
	 */
	public final String getPhoneUuid() {
		return store.getString("phoneuuid", null);
	}

	public final void setPhoneUuid(final String phoneUuid) {
		store.putString("phoneuuid", phoneUuid);
	}

	/**
	 * The folder the file explorer starts in, as a file URL; null for the phone's photo folder.
	 */
	public final String getPhotoDirectory() {
		return store.getString("photodir", null);
	}

	public final void setPhotoDirectory(final String photoDirectory) {
		store.putString("photodir", photoDirectory);
	}

	// Targeting (age, gender, ratings) is sent once after the first login and then cleared:
	// the state is -1 when nothing is pending, and the first-use time is -1 after sending.

	public final long getFirstUseTime() {
		return store.getLong("firstuse", 0L);
	}

	public final void setFirstUseTime(final long firstUseTime) {
		store.putLong("firstuse", firstUseTime);
	}

	public final byte getTargetingState() {
		return (byte) store.getInt("targeting", -1);
	}

	public final void setTargetingState(final byte targetingState) {
		store.putInt("targeting", targetingState);
	}

	public final int getAge() {
		return store.getInt("age", 0);
	}

	public final void setAge(final int age) {
		store.putInt("age", age);
	}

	public final String getGender() {
		return store.getString("gender", "");
	}

	public final void setGender(final String gender) {
		store.putString("gender", gender);
	}

	public final int getRatings() {
		return store.getInt("ratings", 0);
	}

	public final void setRatings(final int ratings) {
		store.putInt("ratings", ratings);
	}
}
