/*
 * Checks that the resources tests run with describe the phone build: the TV, server-address and
 * base-login switches are off, and the activation URL points at the loopback address.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.gear.mobilereplica.base.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Test
    public void phoneConfigurationLoadsAgainstTheLocalServer() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertFalse(res.getBoolean(R.bool.tv));
        assertFalse(res.getBoolean(R.bool.enable_server_address_config));
        assertFalse(res.getBoolean(R.bool.use_base_login));
        assertTrue(res.getString(R.string.activation_url).startsWith("http://127.0.0.1:"));
        // The format fills its three arguments in order, after user/, pwd/ and baseurl/.
        assertEquals("login/user/u/pwd/p/baseurl/b", res.getString(R.string.verify_login, "u", "p", "b"));
    }
}
