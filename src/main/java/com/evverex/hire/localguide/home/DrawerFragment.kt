/*
 * Runs the home screen's navigation drawer, which signs the user in and then shows their account,
 * credits, counters and shortcuts. onViewCreated wires the menu entries, restores a stored session
 * for the saved login type, and prepares Facebook and Google sign-in so a login can also start
 * from the buttons or the popup. Every sign-in path ends in login(), which talks to the server on
 * a worker thread, caches the user info and then calls updateUi(), refreshCredits() and
 * connectFriends(). Those each start their own thread and post view changes back through
 * runOnUiThread. onActivityResult feeds the results of sign-in and profile screens back into the
 * same login() path.
 */
package com.evverex.hire.localguide.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.evverex.hire.localguide.About
import com.evverex.hire.localguide.BaseActivity
import com.evverex.hire.localguide.Chat
import com.evverex.hire.localguide.CreateProfile
import com.evverex.hire.localguide.Favorites
import com.evverex.hire.localguide.Inbox
import com.evverex.hire.localguide.MyApplication
import com.evverex.hire.localguide.MyProviders
import com.evverex.hire.localguide.MyServices
import com.evverex.hire.localguide.R
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView
import com.evverex.hire.localguide.businessLogic.LoginManager
import com.evverex.hire.localguide.businessLogic.MyProvidersManager
import com.evverex.hire.localguide.businessLogic.RegisterUser
import com.evverex.hire.localguide.library.Constants
import com.evverex.hire.localguide.library.CreditsImage
import com.evverex.hire.localguide.library.Library
import com.evverex.hire.localguide.library.MyLogcat
import com.evverex.hire.localguide.library.SharePreferencesManager
import com.evverex.hire.localguide.library.SqliteStorage
import com.evverex.hire.localguide.rapi.Rapi
import com.evverex.hire.localguide.rapi.VolleySingleton

import me.grantland.widget.AutofitTextView

import org.json.JSONObject
import java.io.File

class DrawerFragment : Fragment() {
    companion object {
        /**
         * Log tag passed to MyLogcat in this class's debug and error messages.
         */
        var TAG = DrawerFragment::class.java.simpleName
    }

    /**
     * Built in onViewCreated and auto-managed by the host activity; it stays null if the fragment
     * had no activity at that moment. LoginManager.logout receives it, and both places that start
     * Google sign-in build their intent from it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Collects Facebook SDK results. onActivityResult must forward every result to it, or the
     * callback registered in onViewCreated never hears that a Facebook login finished.
     */
    private var facebookCallback: CallbackManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drawer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.travelbotHelpYou).text =
            getString(R.string.iamTravekbot, getString(R.string.travelbotLabel))

        requireView().findViewById<LinearLayout>(R.id.aboutLayout).setOnClickListener {
            val intent = Intent(activity, About::class.java)
            startActivityForResult(intent, 123)
        }

        requireView().findViewById<TextView>(R.id.loginCustom).setOnClickListener { showLoginPopup() }
        requireView().findViewById<TextView>(R.id.registerCustom).setOnClickListener { showLoginPopup() }
        // These two buttons start Facebook or Google sign-in directly, without the choice popup.
        requireView().findViewById<Button>(R.id.loginFacebook).setOnClickListener { facebookLogin() }
        requireView().findViewById<Button>(R.id.loginGoogle).setOnClickListener { googleLogin() }

        // Hands the Google client to LoginManager.logout, then logs a "logout" analytics event
        // with the email and provider read back from LoginManager. It closes the host activity
        // rather than redrawing the drawer, because updateUi() only ever switches the views to the
        // logged-in layout.
        requireView().findViewById<TextView>(R.id.profileLogout).setOnClickListener {
            LoginManager.getInstance().logout(mGoogleApiClient)
            val bundle = Bundle()
            bundle.putString("email", LoginManager.getInstance().email)
            bundle.putString("provider", LoginManager.getInstance().loginTypeString)
            FirebaseAnalytics.getInstance(context).logEvent("logout", bundle)
            this.activity?.finish()
        }

        // Profile editing opens only for a user with a session. Its result comes back under the
        // profile request code and is handled in onActivityResult.
        requireView().findViewById<ImageView>(R.id.profileBackground).setOnClickListener {
            if (LoginManager.getInstance().isLogged) {
                val intent = Intent(activity, CreateProfile::class.java)
                startActivityForResult(intent, Home.CREATE_PROFILE_REQUEST_CODE)
            }
        }

        // The counters start at zero. updateUi() and the inbox broadcast set up in login() replace
        // them once the server answers.
        requireView().findViewById<TextView>(R.id.chats).text = this.getString(R.string.messages, 0)
        requireView().findViewById<TextView>(R.id.favorites).text = this.getString(R.string.yourFavourites, 0)
        requireView().findViewById<TextView>(R.id.yourVisits).text = this.getString(R.string.schedules, 0)

        // The assistant chat needs a session; without one the login popup opens instead.
        requireView().findViewById<LinearLayout>(R.id.travelbotLayoutDrawer).setOnClickListener {
            if (LoginManager.getInstance().isLogged) {
                val intent = Intent(activity, Chat::class.java)
                intent.putExtra("senderId", getString(R.string.travelbotSenderId))
                startActivityForResult(intent, 123)
            }
            else {
               showLoginPopup()
            }
        }

        // Login types: 919 Facebook, 372 Google, 144 email and password, 260 set after a failed login
        val loginType = LoginManager.getInstance().loginType
        // A current Facebook token logs in silently, with no welcome toast, for 919, for 260 (after
        // a failed login) and for -1. The Facebook callback is registered for every type, so a
        // user whose email or Google login failed can still pick Facebook.
        if (loginType == LoginManager.FACEBOOK || loginType == LoginManager.NONE
            || loginType == -1) {

            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken != null) {
                LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.FACEBOOK, accessToken.token)
                login(false)
            }
        }

        // Facebook login
        facebookCallback = CallbackManager.Factory.create()
        // onSuccess is reached only through facebookCallback.onActivityResult. A cancel is ignored
        // and an error is only printed, so the drawer stays as it was.
        com.facebook.login.LoginManager.getInstance().registerCallback(facebookCallback, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult){
                LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.FACEBOOK, loginResult.accessToken.token)
                login(true)
            }

            override fun onCancel() { }
            override fun onError(exception: FacebookException){
                exception.printStackTrace()
            }
        })

        // Reuses the token saved by the last successful Google sign-in and does not ask Google
        // again for this restore.
        if (loginType == LoginManager.GOOGLE) {
            val googleAccessToken = SharePreferencesManager.me.getGenericString("GoogleAccessToken")
            LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.GOOGLE, googleAccessToken)
            login(false)
        }

        // The Google client is built for every login type, so the Google button also works after
        // a failed Facebook or email login.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // enableAutoManage ties the client's connect and disconnect to the activity lifecycle.
        // With no activity, both the builder and the auto-manage step are skipped, and
        // mGoogleApiClient ends up null.
        val googleApiClientBuilder = activity?.let { GoogleApiClient.Builder(it) }
        activity?.let { googleApiClientBuilder?.enableAutoManage(it, object : GoogleApiClient.OnConnectionFailedListener {
            override fun onConnectionFailed(connectionResult: ConnectionResult) {
                MyLogcat.d(TAG, "onConnectionFailed:$connectionResult")
                Toast.makeText(activity, "Google Play Services error.", Toast.LENGTH_SHORT).show()
            }
        })?.addApi(Auth.GOOGLE_SIGN_IN_API, gso) }

        googleApiClientBuilder?.addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnectionSuspended(i: Int) {

            }

            // The sign-in screen opens only if, at connection time, the type is still Google and
            // no session exists. login() resets the type to NONE after a failed attempt, so
            // whether this fires after a failed restore depends on which of the two finishes
            // first.
            override fun onConnected(bundle: Bundle?) {
                if (LoginManager.getInstance().loginType == LoginManager.GOOGLE) {
                    if (!LoginManager.getInstance().isLogged) {
                        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                        this@DrawerFragment.startActivityForResult(signInIntent, Home.RC_SIGN_IN)
                    }
                }
            }
        })

        // Built after both listeners are attached. Because of auto-manage, the connection, and so
        // onConnected, follows the activity's lifecycle rather than this fragment's.
        mGoogleApiClient = googleApiClientBuilder?.build()

        // A 144 login is restored from the stored "dataLogin"; the password is not kept in
        // preferences, so it reads as null here.
        if (loginType == LoginManager.CUSTOM) {
            // Email and password
            val email = SharePreferencesManager.me.getGenericString("email")
            val password = SharePreferencesManager.me.getGenericString("password")
            LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, password)
            login(false)
        }

        // One listener serves the balance label, value and icon. Confirming the dialog starts the
        // credit purchase through CreditsImage, with the host cast to BaseActivity.
        val onclick = View.OnClickListener {
            Library.securedAlertOkAnnulla(activity, getString(R.string.WantRefillCredits),
                getString(R.string.refill), getString(R.string.cancel),
                null, true, { dialogInterface, i -> CreditsImage.buyCredits(activity as BaseActivity?) }, null, null
            )
        }
        requireView().findViewById<TextView>(R.id.balanceLabel).setOnClickListener(onclick)
        requireView().findViewById<TextView>(R.id.balanceValue).setOnClickListener(onclick)
        requireView().findViewById<ImageView>(R.id.balanceIcon).setOnClickListener(onclick)

        // The invite key shows empty until connectFriends() runs after a successful login.
        requireView().findViewById<TextView>(R.id.connectFriends).text = getString(R.string.inviteFriends, "")

        // Needs a session. The lat and lon extras are added only when the map has a centre and the
        // local POI store returns a result for that point; otherwise MyServices starts without a
        // position.
        requireView().findViewById<LinearLayout>(R.id.promoteServicesLayout).setOnClickListener {
            if (LoginManager.getInstance().isLogged) {
                val intentPromoteServices = Intent(context, MyServices::class.java)
                val mapsFragment = activity?.supportFragmentManager?.findFragmentById(R.id.fragmentWithMaps) as MapsFragment
                val coord = mapsFragment.centerCoord
                coord?.also {
                    val nearestPoi = SqliteStorage.getInstance().getNearSortedPoisFromLocation(coord.latitude, coord.longitude)
                    nearestPoi?.also {
                        intentPromoteServices.putExtra("lat", coord.latitude)
                        intentPromoteServices.putExtra("lon", coord.longitude)
                    }
                }
                startActivityForResult(intentPromoteServices, 123)
            }
        }

        // The inbox opens without a login check, unlike the chat and services entries.
        requireView().findViewById<LinearLayout>(R.id.chatLayout).setOnClickListener {
            val intent = Intent(context, Inbox::class.java)
            startActivityForResult(intent, 123)
        }
    }

    /**
     * The index of the tapped item picks the path: 0 is Facebook, 1 is Google, 2 signs in with
     * email and password through RegisterUser, and 3 opens CreateProfile in registering mode. The
     * result of that last one returns through onActivityResult. With no activity the builder is
     * null and nothing is shown.
     */
    fun showLoginPopup() {
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setTitle(this.getString(R.string.joinTGF, getString(R.string.app_name)))
        val options = arrayOf<CharSequence>(
            this.getString(R.string.LoginWithFacebook),
            this.getString(R.string.LoginWithGoogle),
            this.getString(R.string.existingPlatformAccount),
            this.getString(R.string.registerNewAccount)
        )
        builder?.setItems(options) { dialog, which ->
            when (which) {
                0 -> facebookLogin()
                1 -> googleLogin()
                // An existing account is logged in as type 144; signinUser saves the email to
                // preferences, as the 987 path does.
                2 -> RegisterUser.signinUser(activity as BaseActivity?, object: RegisterUser.RegiterUserResult {
                    // The credentials handed back here go straight into LoginManager, and
                    // login(true) then ends with the welcome toast.
                    override fun success(email: String?, password: String?) {
                        LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, password)
                        login(true)
                    }
                })
                3 -> {
                    val intent = Intent(activity, CreateProfile::class.java)
                    intent.putExtra("registering", true)
                    this.startActivityForResult(intent, Home.CREATE_PROFILE_REQUEST_CODE)
                }
            }
        }
        builder?.setNegativeButton(R.string.cancel, null)
        builder?.setCancelable(true)
        builder?.show()
    }

    /**
     * Builds the same sign-in intent as onConnected. The result is read in onActivityResult under
     * RC_SIGN_IN.
     */
    fun googleLogin() {
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        this@DrawerFragment.startActivityForResult(signInIntent, Home.RC_SIGN_IN)
    }

    /**
     * Asks only for the "email" read permission. The outcome arrives at the callback registered in
     * onViewCreated, through facebookCallback.
     */
    fun facebookLogin() {
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email"))
    }

    /**
     * Runs for every request code this fragment started, so credits refresh after returning from
     * any screen opened from the drawer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        refreshCredits()

        facebookCallback?.onActivityResult(requestCode, resultCode, data)

        // The account's ID token is stored under "GoogleAccessToken" and used as the access token.
        // A failed or cancelled sign-in shows no error and falls through to updateUi(). After a
        // success, updateUi() below also runs right away, while login(true) is still working on
        // its thread.
        if (requestCode == Home.RC_SIGN_IN) {
            // Result of the Google sign-in
            val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result != null && result.isSuccess) {
                // Signed in successfully
                val acct : GoogleSignInAccount? = result.signInAccount
                if (acct != null) {
                    val accessToken = acct.idToken
                    SharePreferencesManager.me.setGenericString("GoogleAccessToken", accessToken)
                    LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.GOOGLE, accessToken)
                    login(true)
                }
            }
        }

        // A 987 result stores the returned email and registration data, then logs in
        // with a welcome toast and returns early; updateUi() runs later inside login(). Any
        // exception in this block skips the early return, so updateUi() below runs instead.
        if (requestCode == Home.CREATE_PROFILE_REQUEST_CODE && data != null) {
            // Read outside the try. The whole block runs only when the profile screen returned an
            // Intent.
            val registrationData = data.getStringExtra("data")
            try {
                // Set email and password
                val email = data.getStringExtra("email")
                val password = data.getStringExtra("password")
                SharePreferencesManager.me.setGenericString("email", email)
                SharePreferencesManager.me.setGenericString("password", null)

                LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, password)
                SharePreferencesManager.me.setGenericString("registrationDataUser", registrationData)
                login(true)
                return
            }
            catch (exc: Exception) {

            }
        }


        // Reached for every other result, including a profile result with no data. It changes
        // views only when a session already exists.
        updateUi()
    }

    /**
     * Starts the busy animation and does all network work on a new thread; welcome controls only
     * the final toast. Any nonzero code from LoginManager.login() counts as a failure: the type is
     * reset to NONE with a null token, the animation stops and an alert is shown.
     */
    fun login(welcome: Boolean) {
        val baseActivity = activity as? BaseActivity
        baseActivity?.startAnimation(null)
        val thread = Thread {
            var respError: Int = LoginManager.getInstance().login()
            if (respError == LoginManager.OFFLINE) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.stopAnimation()

                    LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.NONE, null)
                    Library.securedAlert(activity, "Error on the login process (OFFLINE)", getString(R.string.close),
                        "Login", false, null)
                }
            }
            else if (respError != 0) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.stopAnimation()

                    LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.NONE, null)
                    Library.securedAlert(activity, "Error on the login process (OFFLINE)", getString(R.string.close),
                        "Login", false, null)
                }
            }
            else {
                (activity?.supportFragmentManager?.findFragmentById(R.id.fragmentWithMaps) as? MapsFragment)?.initNewPoiCreationButton()
                (activity?.supportFragmentManager?.findFragmentById(R.id.fragmentWithAdv) as? AdvertisingFragment)?.initNewPoiCreationButton()

                // Without a nickname, prepare registration data with a generated one
                var nickname: String? = LoginManager.getInstance().nickName
                // When no nickname exists, a default registration record is saved so that the
                // setUserInfo step below sends it to the server. The nickname is taken from
                // Facebook or Google when possible, and otherwise generated.
                if (nickname == null || nickname.isEmpty()) {
                    val data = JSONObject()
                    try {
                        nickname = LoginManager.getInstance().getNickNameFromFacebookOrGoogle()
                        if (nickname == null || nickname.isEmpty()) {
                            // Counts minutes since a fixed millisecond instant. For example,
                            // 7,200,000 ms later gives 7200000 / 1000 / 60 = 120, which is then
                            // formatted into the travelBuddy string.
                            var minutes = System.currentTimeMillis() - 1491427793203
                            minutes /= 1000
                            minutes /= 60
                            nickname = getString(R.string.travelBuddy, minutes)
                        }
                        // Default profile: the package name, the chosen nickname, and the terms
                        // and sharing options all set to true.
                        data.put("bundleId", activity?.packageName)
                        data.put("publicNick", nickname)
                        data.put("termsAndConditions", true)
                        data.put("sharePhotoAndName", true)
                        data.put("everybodyCanConnectWithMe", true)
                        SharePreferencesManager.me.setGenericString("registrationDataUser", data.toString())
                    }
                    catch (exc: Exception) {

                    }
                }

                // Holds the first user-info reply that arrives: the setUserInfo reply, or else the
                // one from getUserInfoWithoutLogin below.
                var respSetUserInfo: ObjectNode? = null
                try {
                    // "registrationDataUser" is cleared only after setUserInfo returns a reply, so
                    // pending registration data is sent again on the next login after a failed or
                    // unparsable attempt. A picture picked while registering is uploaded first.
                    SharePreferencesManager.me.getGenericString("registrationDataUser")?.also {
                        val userData = JSONObject(it)
                        // The picture is uploaded only for a non-empty stored path. The URL
                        // becomes serverUrl + "/downloads/" + the "path" field of the upload
                        // reply. A null reply sends userData without a picture.
                        SharePreferencesManager.me.getGenericString("registrationDataUserPicture")?.takeIf { path -> path.isNotEmpty() }?.also { path ->
                            Rapi.uploadPicture(File(path))?.also { upload ->
                                userData.put("picture", MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + upload.path("path").asText())
                            }
                        }
                        respSetUserInfo = Rapi.setUserInfo(LoginManager.getInstance().userId, userData)
                        if (respSetUserInfo != null) {
                            LoginManager.getInstance().setInfoLogin(respSetUserInfo)
                            SharePreferencesManager.me.setGenericString("registrationDataUser", null)
                            SharePreferencesManager.me.setGenericString("registrationDataUserPicture", null)
                        }
                    }
                }
                catch (exc: Exception) {

                }

                // esegue la getUserInfo
                val userId = LoginManager.getInstance().userId
                val loginToken = LoginManager.getInstance().accessToken
                val provider = LoginManager.getInstance().loginTypeString
                // Fetched only when no setUserInfo reply exists, either because there was nothing
                // pending or because the call failed.
                if (respSetUserInfo == null) {
                    respSetUserInfo = Rapi.getUserInfoWithoutLogin(userId, loginToken, provider)
                }

                // Caches the session as "dataLogin", holding provider, access_token and the info
                // reply. If both replies are null, whatever "dataLogin" was stored before is left
                // in place.
                if (respSetUserInfo != null) {
                    val dataLogin = Constants.objectMapper.createObjectNode()
                    dataLogin.put("provider", provider)
                    dataLogin.put("access_token", loginToken)
                    dataLogin.set<JsonNode>("info", respSetUserInfo)
                    try {
                        val dataLoginString: String = Constants.objectMapper.writeValueAsString(dataLogin)
                        SharePreferencesManager.me.setGenericString("dataLogin", dataLoginString)
                    } catch (e: JsonProcessingException) {
                        MyLogcat.e(TAG, e.message, e)
                    }

                }
                // Can be called from this worker thread because updateUi() starts its own thread
                // and posts all view work with runOnUiThread.
                updateUi()

                // Starts the chat refresh; the receiver below waits for the INBOX_UPDATED
                // broadcast it leads to.
                context?.let { ChatUpdater.startActionUpdateChat(it) }

                if (context != null) {
                    // The receiver is one-shot and unregisters on its first broadcast. Each
                    // successful login therefore adds one receiver, which lives until the next
                    // INBOX_UPDATED.
                    LocalBroadcastManager.getInstance(context!!).registerReceiver(object: BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            if (context != null) {
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                            }
                            // Defaults to 0 when the extra is missing; it stays null only if the
                            // intent itself is null.
                            val chatCount = intent?.getIntExtra("chatCount", 0)
                            activity?.runOnUiThread {
                                requireView().findViewById<TextView>(R.id.chats).text = getString(R.string.messages, chatCount)

                                try {
                                    // An "inbox" extra on the intent that started the host
                                    // activity names a sender. That chat opens once the inbox
                                    // count is known.
                                    val inbox = activity!!.intent.getStringExtra("inbox")
                                    if (inbox != null && inbox.isNotEmpty()) {
                                        val intentChat = Intent(activity, Chat::class.java)
                                        intentChat.putExtra("senderId", inbox)
                                        this@DrawerFragment.startActivityForResult(intentChat, 123)
                                    }
                                    // A referral stored by a link that started the app is handled by Home's own code:
                                    // an empty intent has no inbox or tsvUrl, so only the stored referral is acted on
                                    (activity as? Home)?.onNewIntent(Intent())
                                }
                                catch (ex: Exception) {
                                    MyLogcat.e(TAG, ex.message, ex)
                                }
                            }
                        }
                    }, IntentFilter(ChatUpdater.INBOX_UPDATED))
                }

                // On success, the animation stops only here, after the chat setup. The toast reads
                // the nickname after setInfoLogin above may have changed it.
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.stopAnimation()
                    if (welcome) {
                        val message = getString(R.string.welcomeToAppName, LoginManager.getInstance().nickName, getString(R.string.app_name))
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    }
                }

                val bundle = Bundle()
                bundle.putString("email", LoginManager.getInstance().email)
                bundle.putString("provider", LoginManager.getInstance().loginTypeString)
                // Logs the "login" analytics event only while the fragment is attached to an
                // activity.
                activity?.let { FirebaseAnalytics.getInstance(it).logEvent("login", bundle) }
                // refreshCredits() and connectFriends() each start their own thread. The push
                // token is then sent last, on this worker thread.
                refreshCredits()
                connectFriends()

                // Send the push token
                Rapi.sendPushToken(FirebaseInstanceId.getInstance().getToken())
            }
        }
        thread.start()
    }

    /**
     * Works in two stages: the cached value first, then the server value. Clamping applies only to
     * the cached value, so a stored -5 shows as 0, while the server number is shown and stored as
     * returned. Without a session nothing happens and the label keeps its text.
     */
    fun refreshCredits() {
        if (LoginManager.getInstance().isLogged) {
            var credits = SharePreferencesManager.me.getGenericInt("credits")
            if (credits <= 0) {
                credits = 0
            }

            activity?.runOnUiThread {
                requireView().findViewById<TextView>(R.id.balanceValue)?.text = credits.toString()
            }

            // path("credits").asInt() gives 0 when the field is missing. A null reply keeps the
            // cached value on screen.
            Thread {
                val ret = Rapi.getCredits()
                ret?.also {
                    credits = ret.path("credits").asInt()
                    SharePreferencesManager.me.setGenericInt("credits", credits)
                    activity?.runOnUiThread {
                        requireView().findViewById<TextView>(R.id.balanceValue)?.text = credits.toString()
                    }
                }
            }.start()
        }
    }

    fun connectFriends() {
        // A missing cached key becomes "", so the invite text shows no key until the server reply
        // arrives.
        var myKey = SharePreferencesManager.me.getGenericString("connectFriendsKey")
        if (myKey == null) {
            myKey = ""
        }

        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.connectFriends).text = getString(R.string.inviteFriends, myKey)
        }

        // Asks the server for a key on every call. A non-null reply replaces the cached key and
        // the label.
        Thread {
            val data = Rapi.generateMyKey()
            if (data != null) {
                myKey = data.asText()
                SharePreferencesManager.me.setGenericString("connectFriendsKey", myKey)
                activity?.runOnUiThread {
                    requireView().findViewById<TextView>(R.id.connectFriends).text = getString(R.string.inviteFriends, myKey)
                }
            }
        }.start()

        // The listener is installed again on each call. myKey is a captured var, so the dialog
        // reads its value at tap time: once the server reply has arrived, option 1 shows and
        // passes the new key.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.connectFriendsLayout).setOnClickListener {
                val builder = android.app.AlertDialog.Builder(activity)
                builder.setTitle(R.string.EnterPromonationalCodeInviteFriends)
                // -1 preselects no item. Tapping an item dismisses the dialog and dispatches by
                // its index.
                builder.setSingleChoiceItems(
                    arrayOf(
                        getString(R.string.enterPromotionalCode),
                        getString(R.string.inviteFriends, myKey),
                        getString(R.string.viewYourFriends)
                    ), -1, { dialog, item ->
                        dialog.dismiss()
                        when (item) {
                            0 -> CreditsImage.enterPromotionalCode(activity as BaseActivity?)
                            1 -> CreditsImage.inviteFriends(activity as BaseActivity?, myKey)
                            2 -> CreditsImage.viewYourFriends(activity as BaseActivity?)
                        }
                    }
                )
                builder.setCancelable(true)
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
        }
    }

    /**
     * Does nothing without a session, so views keep their last state. The providers count is
     * fetched on a worker thread, and the visits click listener is attached only after that count
     * arrives.
     */
    fun updateUi() {
        if (LoginManager.getInstance().isLogged) {
            Thread {
                val countProviders = MyProvidersManager.refreshMyProviders()
                activity?.runOnUiThread {
                    requireView().findViewById<TextView>(R.id.yourVisits).text = getString(R.string.schedules, countProviders)
                    requireView().findViewById<TextView>(R.id.yourVisits).setOnClickListener {
                        val intent = Intent(activity, MyProviders::class.java)
                        startActivityForResult(intent, 983)
                    }
                }
            }.start()


            activity?.runOnUiThread {
                requireView().findViewById<TextView>(R.id.profileLogout).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.centralLoginBlock).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.centralDataBlock).visibility = View.VISIBLE
                // Anchors belowLayout under the data block, which has just become visible.
                val belowLayout = requireView().findViewById<RelativeLayout>(R.id.belowLayout)
                val paramsLayout = (belowLayout.layoutParams as? RelativeLayout.LayoutParams)!!
                paramsLayout.addRule(RelativeLayout.BELOW, R.id.centralDataBlock)
                requireView().findViewById<AutofitTextView>(R.id.profileNameLeftDrawer).text = LoginManager.getInstance().nickName
                val loginType = LoginManager.getInstance().loginType
                var title = ""
                if (loginType == LoginManager.FACEBOOK) {
                    title = getString(R.string.facebook)
                }
                else if (loginType == LoginManager.GOOGLE) {
                    title = getString(R.string.google)
                }
                if (title.isNotEmpty()) {
                    title += " "
                }
                title += "(" + LoginManager.getInstance().email + ")"
                requireView().findViewById<AutofitTextView>(R.id.profileTypeLeftDrawer).text = title

                // Loads the picture through Volley's ImageLoader, and load errors are ignored. A
                // bitmap fills the avatar and the header, and is overlaid on the pin drawable at
                // 50 by 56 dp, converted to pixels, to make the user's map marker. Any failure,
                // such as a missing map fragment, is printed and skipped.
                if (LoginManager.getInstance().profilePictureUrl != null && LoginManager.getInstance().profilePictureUrl.isNotEmpty()) {
                    val imageLoader = VolleySingleton.getInstance().imageLoader
                    imageLoader.get(LoginManager.getInstance().profilePictureUrl, object : ImageLoader.ImageListener {
                        override fun onErrorResponse(volleyError: VolleyError?) {

                        }
                        override fun onResponse(imageContainer: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                            imageContainer?.bitmap?.also {
                                try {
                                    requireView().findViewById<CircleStandardImageView>(R.id.profilePictureLeftDrawer).setImageBitmap(it)
                                    requireView().findViewById<ImageView>(R.id.profileBackground).setImageBitmap(it)
                                    val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.fragmentWithMaps) as MapsFragment
                                    val width = Library.getPixelFromDp(50)
                                    val height = Library.getPixelFromDp(56)
                                    val bitmapMap = fragment.overlay(BitmapFactory.decodeResource(resources, R.drawable.pin), it, width, height)
                                    fragment.markerUser.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapMap))
                                }
                                catch (exc: Exception) {
                                    exc.printStackTrace()
                                }
                            }
                        }
                    })
                }

                // The count is the size of the users array plus the size of the categories array;
                // for example, 2 users and 3 categories show 5. A missing or non-array part counts
                // 0. If "favourites" is missing or not an object, the label keeps its text and
                // gets no click listener.
                val jsonNode = LoginManager.getInstance().infoLogin.get("favourites")
                jsonNode?.also {
                    if (it.isObject) {
                        var n = 0
                        val jsonUsers = it.get("users")
                        if (jsonUsers != null && jsonUsers.isArray) {
                            n += jsonUsers.size()
                        }
                        val jsonCategories = it.get("categories")
                        if (jsonCategories != null && jsonCategories.isArray) {
                            n += jsonCategories.size()
                        }
                        requireView().findViewById<TextView>(R.id.favorites).text = getString(R.string.yourFavourites, n)

                        requireView().findViewById<TextView>(R.id.favorites).setOnClickListener {
                            val intent = Intent(context, Favorites::class.java)
                            startActivityForResult(intent, 123)
                        }
                    }
                }

            }
        }
    }
}
