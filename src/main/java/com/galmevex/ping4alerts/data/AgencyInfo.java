/*
 * Holds an issuing agency's address, name, phone and blocked flag as an ORMLite row in
 * agency_info. Only address and name carry @Expose for Gson. A copy constructor duplicates a row,
 * generated id included.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "agency_info")
public class AgencyInfo implements Serializable {
	public static final String ID_COLUMN = "_id";
	/**
	 * UID for serialization
	 */
	private static final long serialVersionUID = 1L;
	private final Logger log = LoggerFactory.getLogger(AgencyInfo.class);

	@DatabaseField(generatedId = true, columnName = ID_COLUMN)
	private int _id;
	@Expose
	@DatabaseField
	String address;
	@Expose
	@DatabaseField
	String name;
	@DatabaseField
	String phone;
	@DatabaseField
	boolean blocked;

	/**
	 * blocked starts false and the other fields stay null until set.
	 */
	public AgencyInfo() {
		super();
		blocked = false;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the placeholder "N/A" when no phone is stored, so callers never get null from here.
	 */
	public String getPhone() {
		if (phone != null) {
			return phone;
		} else
			return "N/A";
	}

	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * Case-insensitive match against "sample"; a null name gives false because equalsIgnoreCase is
	 * called on the literal.
	 */
	public boolean isSampleAgency() {
		return "sample".equalsIgnoreCase(getName());
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Copies through getPhone, so a null phone in the source becomes the string "N/A" in the copy.
	 * The id is copied directly, so both objects refer to the same row.
	 */
	public AgencyInfo(AgencyInfo info) {
		this._id = info._id;
		this.setAddress(info.getAddress());
		this.setBlocked(info.isBlocked());
		this.setName(info.getName());
		this.setPhone(info.getPhone());
	}

}
