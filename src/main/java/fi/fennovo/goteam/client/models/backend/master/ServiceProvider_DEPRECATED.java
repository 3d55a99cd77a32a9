/*
 * Models a service provider entry from the deprecated master response: identity, URL, passcode,
 * description, icon and picture ids, list index, theme and version info. It feeds list filtering
 * through toFilterString and description display through Descriptive. It uses the same version
 * rules as ActivityServer by calling its compareVersionNumbers. The static Resources field is
 * filled by initialize(Context) and shared by every instance.
 */
package fi.fennovo.goteam.client.models.backend.master;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.protocols.Descriptive;
import fi.fennovo.goteam.client.utilities.DEPRECATED_AdapterFilter;

public class ServiceProvider_DEPRECATED implements Descriptive, DEPRECATED_AdapterFilter.FilterableData {
	private static Resources sResources;

	public static void initialize(Context context) {
		sResources = context.getResources();
	}

	private long id;
	private String name;
	private String url;
	private String passcode;
	private String description;
	private Long listIconId;
	private Long descriptionPictureId;

	/**
	 * Kept out of JSON by the JsonIgnore on its accessors and set only through
	 * setDescriptionPictureData.
	 */
	private byte[] descriptionPictureData;

	private int index;
	private Theme_DEPRECATED theme;
	private ServerVersionInfo versionInfo;

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ServerVersionInfo getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(ServerVersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * Both checks must pass, so a provider without version info can never be joined.
     */
    public boolean canClientJoin() {
       return isClientNewEnoughForServer() &&
               isServerNewEnoughForClient();
    }


    /**
     * Never returns null: falls back to the default theme when none was set.
     */
    public Theme_DEPRECATED getTheme() {
		return theme != null ? theme : Theme_DEPRECATED.defaultTheme();
	}

	public void setTheme(Theme_DEPRECATED theme) {
		this.theme = theme;
	}

	public Long getListIconId() {
		return listIconId;
	}

	public void setListIconId(Long listIconId) {
		this.listIconId = listIconId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Long getDescriptionPictureId() {
		return descriptionPictureId;
	}

	public void setDescriptionPictureId(Long descriptionPictureId) {
		this.descriptionPictureId = descriptionPictureId;
	}


	/**
	 * Returns the stored bytes, or null when none have been set.
	 */
	@JsonIgnore
	public byte[] getDescriptionPictureData() {
		byte[] pictureData = null;
		if(descriptionPictureData != null) {
			pictureData = descriptionPictureData;
		}
		else {
			try {
				int parity = getIndex() % 2;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pictureData;
	}

	@JsonIgnore
	public void setDescriptionPictureData(byte[] descriptionPictureData) {
		this.descriptionPictureData = descriptionPictureData;
	}
	
	/**
	 * Compares the versions numerically, with ActivityServer's compareVersionNumbers.
	 */
	@JsonIgnore
	public boolean isClientNewEnoughForServer() {
		// Absent version info or an absent minimum gives false. Otherwise the client version must
		// compare at or above the minimum.
		return versionInfo != null &&
				versionInfo.getMinClientVersion() != null &&
                ActivityServer.compareVersionNumbers(Config.CLIENT_VERSION,
                        versionInfo.getMinClientVersion()
                ) >= 0;
	}

	@JsonIgnore
	public boolean isServerNewEnoughForClient() {
		// Passes when the reported server version is at or above SERVER_VERSION_MIN.
		return versionInfo != null &&
				versionInfo.getServerVersion() != null &&
                ActivityServer.compareVersionNumbers(Config.SERVER_VERSION_MIN,
                        versionInfo.getServerVersion()
                ) <= 0;
	}
	
	/**
	 * Always false for every provider.
	 */
	@Override
	public boolean getIncognito() {
		return false;
	}
	
	@Override
	public String toFilterString() {
		// Joins name and description with one space. A null description leaves a trailing space,
		// so name Park gives Park followed by a space. A null name appears as the text null.
		return name + String.format(" %s", description != null ? description : "");
	}
	
	@JsonIgnore
	public boolean hasDescription() {
		// Because && binds tighter than ||, any one of these is enough: a non-empty description, a
		// non-empty passcode, or a set picture id.
		return this.getDescription() != null && this.getDescription().length() > 0 ||
				this.getPasscode() != null && this.getPasscode().length() > 0 ||
				this.getDescriptionPictureId() != null;
	}
	
}
