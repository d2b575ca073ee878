/*
 * Holds the settings for one generated mobile app: identity strings, logging options, account
 * manager and notification ids, target platforms and device kinds, and allow-lists of sources and
 * protocols. Id, name, version and author start unset, and their getters throw
 * IllegalStateException until the matching setter has run, so callers must set them before
 * reading. The other fields start with usable defaults. List setters copy the given Iterable into
 * an ImmutableList, so later changes to the caller's collection do not show through and the lists
 * returned by getters reject modification.
 */
package com.cyderex.generator.mobile;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public final class AppConfig {
	/**
	 * Each constant carries the lowercase string returned by getConfigValue, for example SHORT
	 * gives "short".
	 */
	public static enum LogTimestampFormat {
		LONG("long"), SHORT("short"), NONE("none");

		private final String configValue;

		LogTimestampFormat(String configValue) {
			this.configValue = configValue;
		}

		public String getConfigValue() {
			return configValue;
		}
	}

	/**
	 * Shared instance holding every field default. AppConfig has setters, so a change made through
	 * this reference is seen by everything that holds it.
	 */
	static final AppConfig DEFAULT = new AppConfig();

	/**
	 * Id, name, version and author are null only until set. Their setters reject null, so once set
	 * they cannot return to unset.
	 */
	@Nullable
	private String id;
	@Nullable
	private String name;
	@Nullable
	private String version;
	@Nullable
	private String author;

	private boolean sourceDeployed = false;

	private boolean logEnabled = false;
	private LogTimestampFormat logTimestampFormat = LogTimestampFormat.SHORT;
	/**
	 * Defaults to 500. The setter accepts only values above zero, so 0 or -1 throws
	 * IllegalArgumentException and leaves the old value in place.
	 */
	private int logMaxArgLength = 500;

	/**
	 * These three may be set back to null. A non-null group id is also what makes
	 * isAccountManagerShared return true.
	 */
	@Nullable
	private String accountManagerPackageName;
	@Nullable
	private String accountManagerGroupId;
	@Nullable
	private String accountManagerTeamId;

	@Nullable
	private String notificationSenderId;

	/**
	 * By default all three platforms are targeted; setTargetPlatforms replaces this list rather
	 * than adding to it.
	 */
	private List<String> targetPlatforms = ImmutableList.of("android", "ios", "windows");

	private boolean targetingEmulator = false;

	private List<String> targetDeviceKinds = ImmutableList.of("handset", "tablet");

	private List<String> extraAllowedSources = ImmutableList.of();

	/**
	 * Default URL protocols allowed. Image protocols, by contrast, start as an empty list.
	 */
	private List<String> safeUrlProtocols = ImmutableList.of("http", "https", "tel", "mailto", "sms", "market", "maps",
			"geo", "google.navigation");

	private List<String> safeImageProtocols = ImmutableList.of();

	public void setId(String id) {
		this.id = checkNotNull(id);
	}

	public String getId() {
		// Throws IllegalStateException when setId has not been called, including on DEFAULT.
		checkState(this.id != null, "Id is not available");
		return id;
	}

	public void setName(String name) {
		this.name = checkNotNull(name);
	}

	public String getName() {
		checkState(this.name != null, "Name is not available");
		return name;
	}

	public void setVersion(String version) {
		this.version = checkNotNull(version);
	}

	public String getVersion() {
		checkState(this.version != null, "Version is not available");
		return version;
	}

	public void setAuthor(String author) {
		this.author = checkNotNull(author);
	}

	public String getAuthor() {
		checkState(this.author != null, "Author is not available");
		return author;
	}

	public void setSourceDeployed(boolean sourceDeployed) {
		this.sourceDeployed = sourceDeployed;
	}

	public boolean isSourceDeployed() {
		return sourceDeployed;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogTimestampFormat(LogTimestampFormat logTimestampFormat) {
		this.logTimestampFormat = checkNotNull(logTimestampFormat);
	}

	public LogTimestampFormat getLogTimestampFormat() {
		return logTimestampFormat;
	}

	public void setLogMaxArgLength(int logMaxArgLength) {
		// The check runs before assignment, so a rejected value leaves the current length
		// unchanged.
		checkArgument(logMaxArgLength > 0, "Length must be greater than zero");
		this.logMaxArgLength = logMaxArgLength;
	}

	public int getLogMaxArgLength() {
		return logMaxArgLength;
	}

	public void setAccountManagerPackageName(@Nullable String accountManagerPackageName) {
		this.accountManagerPackageName = accountManagerPackageName;
	}

	@Nullable
	public String getAccountManagerPackageName() {
		return accountManagerPackageName;
	}

	/**
	 * This tests only the group id. A shared configuration may still lack a team id, in which case
	 * getAccountManagerSharingTeamId throws.
	 */
	public boolean isAccountManagerShared() {
		return accountManagerGroupId != null;
	}

	public void setAccountManagerSharingGroupId(@Nullable String accountManagerGroupId) {
		this.accountManagerGroupId = accountManagerGroupId;
	}

	/**
	 * Unlike getAccountManagerPackageName, which returns null, this throws IllegalStateException
	 * when unset. Call isAccountManagerShared first.
	 */
	public String getAccountManagerSharingGroupId() {
		checkState(this.accountManagerGroupId != null, "Account Manager group id is not available");
		return accountManagerGroupId;
	}

	public void setAccountManagerSharingTeamId(@Nullable String accountManagerTeamId) {
		this.accountManagerTeamId = accountManagerTeamId;
	}

	public String getAccountManagerSharingTeamId() {
		checkState(this.accountManagerTeamId != null, "Account Manager team id is not available");
		return accountManagerTeamId;
	}

	public void setNotificationSenderId(@Nullable String notificationSenderId) {
		this.notificationSenderId = notificationSenderId;
	}

	@Nullable
	public String getNotificationSenderId() {
		return notificationSenderId;
	}

	public void setTargetPlatforms(Iterable<String> targetPlatforms) {
		// ImmutableList.copyOf throws NullPointerException on a null element, so a partly null
		// input leaves the previous list in place.
		this.targetPlatforms = ImmutableList.copyOf(targetPlatforms);
	}

	public List<String> getTargetPlatforms() {
		return targetPlatforms;
	}

	public void setTargetingEmulator(boolean targetingEmulator) {
		this.targetingEmulator = targetingEmulator;
	}

	public boolean isTargetingEmulator() {
		return targetingEmulator;
	}

	public void setTargetDeviceKinds(Iterable<String> targetDeviceKinds) {
		this.targetDeviceKinds = ImmutableList.copyOf(targetDeviceKinds);
	}

	public List<String> getTargetDeviceKinds() {
		return targetDeviceKinds;
	}

	/**
	 * Defines extra allowed sources outside the app that the user can navigate.
	 * 
	 * @param extraAllowedSources the set of extra allowed sources
	 */
	public void setExtraAllowedSources(Iterable<String> extraAllowedSources) {
		this.extraAllowedSources = ImmutableList.copyOf(extraAllowedSources);
	}

	public List<String> getExtraAllowedSources() {
		return extraAllowedSources;
	}

	/**
	 * Set the allowed url protocols.
	 * 
	 * @param safeUrlProtocols allowed url protocols
	 */
	public void setSafeUrlProtocols(Iterable<String> safeUrlProtocols) {
		this.safeUrlProtocols = ImmutableList.copyOf(safeUrlProtocols);
	}

	public List<String> getSafeUrlProtocols() {
		return safeUrlProtocols;
	}

	/**
	 * Set allowed image protocols.
	 * 
	 * @param safeImageProtocols allowed image protocols
	 */
	public void setSafeImageProtocols(Iterable<String> safeImageProtocols) {
		this.safeImageProtocols = ImmutableList.copyOf(safeImageProtocols);
	}

	public List<String> getSafeImageProtocols() {
		return safeImageProtocols;
	}
}
