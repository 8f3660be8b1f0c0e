/*
 * Holds one organisation's details as a plain bean, with a getter and setter per field. TypeUtil
 * finds these pairs through the Introspector and converts element text only to String, Integer or
 * Double, the only types used here. Every field is a reference type, so a missing or blank element
 * leaves it null rather than zero or false.
 */
package fr.lorlerex.seadatanet.edmo.model;

/**
 * One EDMO organisation, as an {@code <Organisation>} element of the EDMO web service list. Each
 * child element (n_code, name, native_name, address, city, zipcode, state, country, phone, fax,
 * email, website, latitude, longitude) fills the property of the same name in camel case.
 */
public class Organisation {

	/**
	 * With accessors getNCode and setNCode, the Introspector names this property NCode, not nCode.
	 * This is why TypeUtil adjusts the lower-case name before looking it up.
	 */
	private Integer nCode;
	private String name;
	private String nativeName;
	private String address;
	private String city;
	private String zipcode;
	private String state;
	private String country;
	private String phone;
	private String fax;
	private String email;
	private String website;
	/**
	 * Latitude and longitude are Double, so TypeUtil parses them with Double.valueOf; text that is
	 * not a number throws instead of being stored.
	 */
	private Double latitude;
	private Double longitude;

	public Integer getNCode() {
		return nCode;
	}

	public void setNCode(Integer nCode) {
		this.nCode = nCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNativeName() {
		return nativeName;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
