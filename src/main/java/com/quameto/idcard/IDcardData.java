/*
 * Mutable holder for one identity-card read result. NfcReadService's broadcast receiver fills it
 * field by field from intent extras and hands it to the caller's Handler as a Message object.
 * Every field starts null, and ItemNum starts at 0. A field stays that way when the matching extra
 * was absent. Each setter returns the value it just stored.
 */
package com.quameto.idcard;

public class IDcardData {

	/**
	 * Item and ItemNum come from the "Item" and "ItemNum" extras. ItemNum falls back to 0 when the
	 * extra is missing.
	 */
	private String Item          = null;
	private int    ItemNum       = 0;
	/**
	 * Extra is written only through setExtra; NfcReadService never sets it.
	 */
	private String Extra         = null;

	private String Name          = null;
	private String Sex           = null;
	private String Ethnicity     = null;
	private String Birth         = null;
	private String Address       = null;
	private String CardNo        = null;  // 身份证号
	private String Authority     = null;
	private String Period        = null;
	private String Information   = null;
	/**
	 * Raw bytes from the "Photo" byte-array extra. setPhoto stores the given reference and
	 * getPhoto returns it, so a change to the array is seen through both.
	 */
	private byte[] Photo         = null;

	public byte[] getPhoto() {
		return Photo;
	}

	public String getExtra() {
		return Extra;
	}

	public String setExtra(String ext) {
		this.Extra = ext;
		return this.Extra;
	}

	public String getItem() {
		return this.Item;
	}

	public int getItemNum() {
		return this.ItemNum;
	}

	public String setItem(String item) {
		this.Item = item;
		return this.Item;
	}

	public int setItemNum(int num) {
		this.ItemNum = num;
		return this.ItemNum;
	}

	public String getInformation() {
		return this.Information;
	}

	/**
	 * NfcReadService calls this twice per result. The later value, the "Information" extra,
	 * replaces the earlier one even when the extra is null.
	 */
	public String setInformation(String info) {
		this.Information = info;
		return this.Information;
	}

	public String getName() {
		return Name;
	}

	public String getSex() {
		return Sex;
	}

	public String getEthnicity() {
		return Ethnicity;
	}

	public String getBirth() {
		return Birth;
	}

	public String getAddress() {
		return Address;
	}

	public String getCardNo() {
		return CardNo;
	}

	public String getAuthority() {
		return Authority;
	}

	public String getPeriod() {
		return Period;
	}

	public byte[] setPhoto(byte[] photo) {
		Photo = photo;
		return Photo;
	}

	public String setName(String name) {
		Name = name;
		return Name;
	}

	public String setSex(String sex) {
		Sex = sex;
		return Sex;
	}

	public String setEthnicity(String ethnicity) {
		Ethnicity = ethnicity;
		return Ethnicity;
	}

	public String setBirth(String birth) {
		Birth = birth;
		return Birth;
	}

	public String setAddress(String address) {
		Address = address;
		return Address;
	}

	public String setCardNo(String cardno ) {
		CardNo = cardno ;
		return CardNo ;
	}

	public String setAuthority(String authority) {
		Authority = authority;
		return Authority;
	}

	public String setPeriod(String period) {
		Period = period;
		return Period;
	}

}
