/*
 * Checks under Robolectric that the connection notification uses the app's icon, its title and a
 * channel of minimum importance, and that every R id resolves to a resource of the same name and
 * type.
 */
package io.github.dalnotor.lichat

import android.app.NotificationManager
import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun connectionNotificationUsesTheAppsResources() {
        // Creates the channels first, so the CONNECTION channel read below exists.
        Notifications.channels(context)
        val n = Notifications.connection(context, true)
        assertEquals(R.drawable.ic_stat_lichat, n.smallIcon.resId)
        assertEquals("LiChat ist verbunden", n.extras.getString("android.title"))
        val manager = context.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(Notifications.CONNECTION).importance)
    }

    @Test
    fun everyIdOfTheCommittedRNamesItsResource() {
        val res = context.resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // Dots in resource names become underscores in R fields, so both sides map underscores
            // to dots before comparing.
            assertEquals(field.name.replace('_', '.'), res.getResourceEntryName(field.getInt(null)).replace('_', '.'))
            assertEquals(type.simpleName, res.getResourceTypeName(field.getInt(null)))
        }
        // The cast throws if getFont returns null, so the font must actually load.
        assertNotNull(ResourcesCompat.getFont(context, R.font.inter) as Typeface)
    }
}
