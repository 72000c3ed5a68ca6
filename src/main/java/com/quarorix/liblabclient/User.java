/*
 * Wraps the user-account calls of the remote service as typed methods. Most of them pick an HTTP
 * method, a host label and a relative path, then pass these with the expected result type to the
 * inherited prepRequest and return its result. Calls that carry a payload stage it with
 * SetBodyJson on the instance just before the request, and most of them are synchronized on the
 * instance. The two composite app calls set the method and host label themselves and build a full
 * URL with a query string for GetObjectRequest.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Address;
import com.quarorix.liblabclient.domain.AnswerUserData;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.domain.LanguageData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.UserStatus;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.type.CompositeResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * User service class.
 * </p>
 * 
 */
public class User extends ApiClient {
	/**
	 * Registers this client under the "user" service for the given user name.
	 */
	public User(final String username) {
		super("user", username);
	}

	/**
	 * Each Build overload passes its credentials (asUser with a password, a JWT, only the user
	 * name, or an AuthData) to the matching generic ApiClient.Build with User.class, so the result
	 * is typed as User.
	 */
	public static User Build(String username, String asUser, String password) {
		return ApiClient.Build(username, asUser, password, User.class);
	}

	public static User Build(String username, String jwt) {
		return ApiClient.Build(username, jwt, User.class);
	}

	public static User Build(String username) {
		return ApiClient.Build(username, User.class);
	}

	public static User Build(String username, AuthData auth) {
		return ApiClient.Build(username, auth, User.class);
	}

	public Void ConfirmLink() {
		return prepRequest("post", "IdentityLabHost", "confirm-link/", Void.class);
	}

	public Void Confirm() {
		return prepRequest("post", "IdentityLabHost", "confirm/", Void.class);
	}

	/**
	 * Sets a user role.
	 * 
	 * @param role
	 * @return nothing
	 */
	@Deprecated
	public Void SetRole(String role) {
		return prepRequest("post", "IdentityLabHost", "role/{role}/".replace("{role}", Cypher.UrlEncodeUTF8(role)),
				Void.class);
	}

	public AnswerUserData GetQuestion() {
		return prepRequest("get", "GameLabHost", "question/", AnswerUserData.class);
	}

	public Void PostQuestion(AnswerUserData body) {
		SetBodyJson(body);
		return prepRequest("post", "GameLabHost", "question/", Void.class);
	}

	public Void ChangePassword(String password, String token) {
		// Only the password of a fresh UserCreate is filled in; the token goes into the path, not
		// the body.
		UserCreate body = new UserCreate();
		body.setPassword(password);

		SetBodyJson(body);
		return prepRequest("post", "IdentityLabHost",
				"password/{token}/".replace("{token}", Cypher.UrlEncodeUTF8(token)), Void.class);
	}

	/**
	 * 
	 * Login
	 * 
	 * @return boolean
	 */
	public Boolean Login() {
		// In production the home host is fetched first by a separate request, then installed
		// through the static ApiClient.setUserApiDomain, so the change is not confined to this
		// instance, before the login request is sent.
		if (isProd())
			ApiClient.setUserApiDomain(GetHomeHost());

		return prepRequest("get", "IdentityLabHost", "login/", Boolean.class);
	}

	/**
	 * Composite login
	 * 
	 * @return composite response
	 */
	public CompositeResponse CompositeLogin() {
		if (isProd())
			ApiClient.setUserApiDomain(GetHomeHost());

		// Uses the same home-host step as Login, but the login goes to the ComposerLabHost label
		// with a fixed app segment appended to login/.
		return prepRequest("get", "ComposerLabHost", "login/" + "foobotapp/",
				CompositeResponse.class);
	}

	/**
	 * 
	 * Composite application load settings
	 * 
	 * @return composite response
	 */
	public synchronized CompositeResponse CompositeAppGetSettings(String uuid) {

		/* remember hostLab names */
		this.SetMethod("get");
		// Method and host label are set here because this call skips prepRequest and builds the
		// full URL itself from getHost().
		this.SetHostLab("ComposerLabHost");

		// Both query values pass through Cypher.UrlEncodeUTF8, while the app name and the
		// inherited sVersion are inserted as they are.
		String appName = "foobotapp";

		// Example URL: host + "/" + sVersion +
		// "/user/settings/foobotapp/?username=<sWho>&uuid=<uuid>".
		return this.GetObjectRequest(this.getHost() + "/" + sVersion + "/user/" + "settings/" + appName
				+ "/" + "?" + "username=" + Cypher.UrlEncodeUTF8(sWho) + "&" + "uuid=" + Cypher.UrlEncodeUTF8(uuid),
				CompositeResponse.class);
	}

	/**
	 * 
	 * Composite application load home
	 * 
	 * @return composite response
	 */
	public synchronized CompositeResponse CompositeAppLoadHome(String uuid) {

		// remember hostLab names
		this.SetMethod("get");
		this.SetHostLab("ComposerLabHost");

		String appName = "foobotapp"; // FIXME: hard-coded!

		return this.GetObjectRequest(this.getHost() + "/" + sVersion + "/user/" + "home/" + appName
				+ "/" + "?" + "username=" + Cypher.UrlEncodeUTF8(sWho) + "&" + "uuid=" + Cypher.UrlEncodeUTF8(uuid),
				CompositeResponse.class);
	}

	public String GetHomeHost() {
		// Login and CompositeLogin call this in production to get the value they pass to
		// ApiClient.setUserApiDomain.
		return prepRequest("get", "IdentityLabHost", "homehost/", String.class);
	}

	public UserData Get() {
		return prepRequest("get", "IdentityLabHost", "get/", UserData.class);
	}

	public synchronized UserData Create(UserCreate body, String language) {
		// Accept-Language and body are both staged on the instance before create/ is sent.
		SetAcceptLanguage(language);
		SetBodyJson(body);

		return prepRequest("post", "IdentityLabHost", "create/", UserData.class);
	}

	@Deprecated
	public UserData Create(String password, String language) {
		// Wraps the password in a UserCreate and goes through the synchronized overload.
		UserCreate u = new UserCreate();
		u.setPassword(password);

		return Create(u, language);
	}

	public Void Forgotten() {
		return prepRequest("post", "IdentityLabHost", "forgotten/", Void.class);
	}

	/**
	 * Posts the settings for notifications received on the mobile app
	 * 
	 * @param body
	 * @return nothing
	 */
	public synchronized Void SetNotificationsFlags(NotificationsFlags body) {
		SetBodyJson(body);

		return prepRequest("post", "ClientLabHost", "notificationsflags/", Void.class);
	}

	/**
	 * 
	 * Get settings for notifications received on the mobile app
	 * 
	 */
	public NotificationsFlags GetNotificationsFlags() {
		return prepRequest("get", "ClientLabHost", "notificationsflags/", NotificationsFlags.class);
	}

	/**
	 * Adds a new mobile device to the list of linked mobile devices.
	 * 
	 * @param body
	 * @return nothing
	 */
	public synchronized Void AddPushDevice(DeviceToken body) {
		SetBodyJson(body);

		return prepRequest("post", "ClientLabHost", "pushdevice/", Void.class);
	}

	/**
	 * Removes every push token set on the given device token.
	 * 
	 * @param del
	 */
	public Void RemovePushDevice(DeviceToken del) {
		// del must not be null. One DELETE is sent for each non-null token, with the token
		// inserted into the path as it is, so up to three are sent. A DeviceToken whose three
		// fields are all null sends nothing.
		if (null != del.getIos())
			prepRequest("delete", "ClientLabHost", "pushdevice/{deviceToken}/".replace("{deviceToken}", del.getIos()), Void.class);

		if (null != del.getPushyId())
			prepRequest("delete", "ClientLabHost", "pushdevice/{deviceToken}/".replace("{deviceToken}", del.getPushyId()), Void.class);

		if (null != del.getAndroid())
			prepRequest("delete", "ClientLabHost", "pushdevice/{deviceToken}/".replace("{deviceToken}", del.getAndroid()), Void.class);

		// The results of the deletes are not collected, so the method returns null in every case.
		return null;
	}

	public Void SetLanguage(String language) {
		return prepRequest("post", "IdentityLabHost", "language/{language}/".replace("{language}", language), Void.class);
	}

	public LanguageData GetLanguage() {
		return prepRequest("get", "IdentityLabHost", "language/", LanguageData.class);
	}

	public Void CleanTest() {
		return prepRequest("post", "IdentityLabHost", "cleantest/", Void.class);
	}

	/**
	 * Update a user information */
	public synchronized Void SetUserInfo(UserData body) {
		SetBodyJson(body);

		return prepRequest("post", "IdentityLabHost", "info/", Void.class);
	}

	/**Retrieve a user's address */
	public Address GetUserAddress() {
		return prepRequest("get", "IdentityLabHost", "address/", Address.class);
	}

	/**Set a user's address */
	public synchronized Void SetUserAddress(Address body) {
		SetBodyJson(body);

		return prepRequest("post", "IdentityLabHost", "address/", Void.class);
	}

	/**Retrieves a list of special attributes for the user */
	public List<Attribute> GetUserAttributes() {
		return prepRequestList("get", "IdentityLabHost", "attributes/", Attribute.class);
	}

	/**Retrieves a special attribute for the user*/
	public Attribute GetUserAttribute(String name) {
		// The name is appended as it is; for example, temp gives attribute/temp/.
		return prepRequest("get", "IdentityLabHost", "attribute/" + name + "/", Attribute.class);
	}

	public synchronized Void SetUserAttributes(List<Attribute> body) {
		SetBodyJson(body);

		return prepRequest("post", "IdentityLabHost", "attributes/", Void.class);
	}

	public synchronized Void SetUserAttribute(Attribute body) {
		SetBodyJson(body);

		// body must not be null. Its public name field selects the path, and the whole object is
		// sent as the body.
		return prepRequest("post", "IdentityLabHost", "attribute/" + body.name + "/", Void.class);
	}

	public UserStatus GetUserStatus() {
		return prepRequest("get", "IdentityLabHost", "status/", UserStatus.class);
	}

	/**
	 * Sends no request and returns the immutable empty list from Collections.emptyList for any
	 * profile.
	 */
	@Deprecated
	public List<UserData> GetUsernamesWithProfile(String profile) {
		// NOOP
		return Collections.emptyList();
	}

	public StompEndPointInfo GetStompEndPointInfo() {
		return prepRequest("get", "IdentityLabHost", "stomp/", StompEndPointInfo.class);
	}

	/**Changes the user's username and password */
	public synchronized Void ChangeUserAndPassword(String oldPassword, UsernamePassword body) {
		SetBodyJson(body);

		return prepRequest("post", "IdentityLabHost", "username-password/", Void.class);
	}

	public Void AddUserCities(List<Integer> body) {
		// The ids go into the query string, not the body: [3, 14] gives cities?stationIds=3,14,
		// and a null or empty list leaves nothing after the equals sign.
		return prepRequest("post", "OutdoorLabHost",
				"cities?stationIds={stationIds}".replace("{stationIds}", mkString(body)), Void.class);
	}

	public List<Integer> GetUserCities() {
		String res = prepRequest("get", "OutdoorLabHost", "cities", String.class);
		// The reply is plain comma-separated text, not JSON; a null or empty reply gives an
		// immutable empty list.
		if (res == null || res.isEmpty()) {
			return Collections.emptyList();
		}

		List<Integer> finalRes = new ArrayList<Integer>();
		String[] split = res.split(",");
		for (String str : split) {
			// Each piece must be a bare integer: "3,14" gives [3, 14], but "3, 14" throws
			// NumberFormatException because of the space.
			finalRes.add(Integer.valueOf(str));
		}

		return finalRes;
	}

	private String mkString(List<Integer> vals) {
		// Joins with commas and no spaces by putting the separator before every element except the
		// first: [1, 2, 3] gives 1,2,3. Null or empty gives an empty string, and a null element
		// appears as null.
		String res = "";
		if (vals == null || vals.isEmpty()) {
			return res;
		}
		String prepend = "";
		for (Integer i : vals) {
			res = res + prepend + i;
			prepend = ",";
		}

		return res;
	}

}
