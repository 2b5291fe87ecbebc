/*
 * The rules beneath indoor position and check-in photos: fix freshness, the tracker's states and
 * requests, the joined network's refusals and the photo encoding.
 */
package com.garrinia.auth

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.ComponentActivity
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class IndoorRulesTest : CampusTest() {
    /**
     * The BSSID these tests treat as the lab's access point; the server data must map it to "Room
     * 401 CS Lab", with a route ending at EXIT-1.
     */
    private val lab = "3c:84:6a:10:04:01"
    /**
     * This is a getter, so each use fetches the service from `app` at that moment instead of
     * holding one fetched when the test object was built.
     */
    private val wifi get() = app.getSystemService(WifiManager::class.java)
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * These cases pin both edges of freshness. With a first argument of 1_000, a second of 46_000
     * passes and 46_001 fails, so the allowed gap is 45_000 inclusive. A first argument of 0
     * fails. A second argument smaller than the first also fails.
     */
    @Test fun fixPolicy() {
        assertTrue(IndoorFixPolicy.isFresh(1_000, 46_000))
        assertFalse(IndoorFixPolicy.isFresh(1_000, 46_001))
        assertFalse(IndoorFixPolicy.isFresh(0, 10))
        assertFalse(IndoorFixPolicy.isFresh(2_000, 1_999))
        // With 3_000 as the third argument in both cases, a first value above the second (2_000
        // over 1_000) is a new batch and an equal one is not.
        assertTrue(IndoorFixPolicy.isNewBatch(2_000, 1_000, 3_000))
        assertFalse(IndoorFixPolicy.isNewBatch(1_000, 1_000, 3_000))
    }

    @Test fun trackerReportsEachStateOnceAndSendsFreshScans() {
        signIn("liza.tan@north.example", "north-campus-liza")
        val states = mutableListOf<String>()
        var fix: JsonObject? = null
        // The listener keeps every state in order and the latest result, so the assertions below
        // can check both the exact sequence and the payload.
        val tracker = IndoorLocationTracker(app, ApiClient.getService(app), { "Bearer " + prefs.getString("auth_token", "") }, object : IndoorLocationTracker.Listener {
            override fun onLocation(result: JsonObject, measuredAtMs: Long) { fix = result }
            override fun onLocationState(state: String, message: String) { states += state }
        })
        // The blockers are lifted one at a time. Location is off and permission is missing at
        // start, then permission is granted, then location comes on with Wi-Fi off, then Wi-Fi
        // comes on with nothing heard. The exact list checked below means each state is reported
        // once and in that order.
        location.setLocationEnabled(false)
        tracker.start()
        later(2)
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        later(2)
        location.setLocationEnabled(true)
        wifi.isWifiEnabled = false
        later(2)
        wifi.isWifiEnabled = true
        later(2)
        assertEquals(listOf("locating", "permission_required", "location_off", "wifi_off", "unavailable"), states)
        // A fix arrives only once the lab BSSID is heard; its name and route come from the campus
        // server's data.
        hear(lab)
        later(2)
        waitFor { fix != null }
        assertEquals("Room 401 CS Lab", fix!!["location"].asJsonObject["name"].asString)
        assertEquals("EXIT-1", fix!!["route"].asJsonObject["destination"].asString)
        // Index 5 is the sixth report, so "stale" must be the first state reported after
        // "unavailable"; the fix itself adds no state in between.
        later(46)
        assertEquals("stale", states[5])
        // With the server down, the next scan's request fails and the tracker must report
        // "connection_error". The server binds a free port each time it starts, so `url` is
        // reassigned to the new address.
        server.stop()
        hear(lab)
        later(2)
        waitFor { states.last() == "connection_error" }
        tracker.stop()
        url = server.start()
    }

    @Test fun joinedNetworkIsRefusedUnlessEveryRequirementHolds() {
        // Each call replaces the whole connection info. Its defaults form a valid join, so every
        // override breaks exactly one requirement.
        fun join(bssid: String = lab, rssi: Int = -50, state: SupplicantState = SupplicantState.COMPLETED) =
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
                shadowOf(it).setBSSID(bssid); shadowOf(it).setRssi(rssi); shadowOf(it).setSupplicantState(state)
            })
        // A valid join alone still reads as null. It reads as WifiScan(lab, -50) only after `hear`
        // is given the same BSSID as `joined`.
        join()
        assertNull(ConnectedWifi.read(app))
        hear(joined = lab)
        assertEquals(WifiScan(lab, -50), ConnectedWifi.read(app))
        // Turning location off or Wi-Fi off each makes the read null, even while the join itself
        // is valid.
        location.setLocationEnabled(false)
        assertNull(ConnectedWifi.read(app))
        location.setLocationEnabled(true)
        wifi.isWifiEnabled = false
        assertNull(ConnectedWifi.read(app))
        wifi.isWifiEnabled = true
        // The variants are one at a time: -86 and -19 lie outside the accepted signal range that
        // includes -50, ASSOCIATING is not a completed join, and the 02:00:00:00:00:00 BSSID must
        // be refused.
        listOf({ join(rssi = -86) }, { join(rssi = -19) }, { join(state = SupplicantState.ASSOCIATING) }, { join(bssid = "02:00:00:00:00:00") })
            .forEach { it(); assertNull(ConnectedWifi.read(app)) }
    }

    @Test fun photoIsDownsampledAndTurnedByItsExifThenDeleted() {
        val results = mutableListOf<String>()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        // Successes are recorded with a "photo:" prefix and all other messages as they come. The
        // camera is built before setup(): AndroidX accepts registerForActivityResult only before
        // an activity reaches STARTED, so any registration it makes has to happen here.
        val camera = FaceCamera(controller.get(), "rules", { results += "photo:$it" }, { results += it })
        val activity = controller.setup().get()
        // The test writes the image to the file that the output URI points to, found in
        // cacheDir/check-in-photos by the URI's last segment, and then delivers RESULT_OK as the
        // camera app would.
        fun capture(write: (File) -> Unit) {
            camera.launch()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            write(File(app.cacheDir, "check-in-photos/${request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment}"))
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        }
        // Worked sizes: a 3000×2000 image tagged ROTATE_90 must come back as 500×750. That is
        // 3000×2000 cut by four to 750×500, then turned a quarter so width and height swap.
        capture { file ->
            ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", file)
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        }
        val bytes = Base64.decode(results[0].removePrefix("photo:"), Base64.DEFAULT)
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(500 to 750, photo.width to photo.height)
        // The file checked is named from the "rules" given to FaceCamera; it must be deleted once
        // the photo has been encoded.
        assertFalse(File(app.cacheDir, "check-in-photos/rules.jpg").exists())
        controller.pause().stop().destroy()
    }
}
