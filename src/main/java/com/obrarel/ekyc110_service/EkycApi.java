/*
 * Builds one preconfigured ConnectUtil per eKYC endpoint, each carrying a bearer token header,
 * expecting a JSON object response, and loaded with baseUrl plus a fixed path.
 */
package com.obrarel.ekyc110_service;

import com.obrarel.ekyc110_service.urlconnect.ConnectUtil;

class EkycApi {

	private String token;
	private String baseUrl;

	/**
	 * baseUrl is joined to paths by plain concatenation, so it needs its trailing slash: "base/"
	 * with "ekyc/face" gives "base/ekyc/face".
	 */
	public EkycApi(String token, String baseUrl) {
		this.token = token;
		this.baseUrl = baseUrl;
	}

	ConnectUtil sessionCompletion() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/session/completion");
	}

	/**
	 * documentType is appended as the last path segment exactly as given.
	 */
	ConnectUtil ocrDocument(String documentType) {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/id/" + documentType);
	}

	ConnectUtil faceLiveness() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "face/liveness");
	}

	ConnectUtil faceCompare() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/face");
	}

	ConnectUtil faceVideo() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/face/video");
	}

	ConnectUtil mykadOcr() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/ocr/mykad");
	}

	ConnectUtil passportOcr() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/ocr/passport");
	}

	ConnectUtil session() {
		return new ConnectUtil()
				.addHeader("Authorization", "Bearer " + token)
				.asJsonObject()
				.load(baseUrl + "ekyc/session");
	}
}
