class Base64 {
	//text of the string's bytes, for the HTTP Basic Authorization header
	public String Base64EncodeString(String str) {
		return java.util.Base64.getEncoder().encodeToString(str.getBytes());
	}
}
