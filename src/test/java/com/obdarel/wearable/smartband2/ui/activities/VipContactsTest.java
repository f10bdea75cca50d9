package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.c.CallTest.PhoneBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VIP contact picker's list, apart from the band (CommunicationTest holds the band's link). */
@RunWith(RobolectricTestRunner.class)
public class VipContactsTest {

    /** A contact with two numbers is one row, and as the first of its letter it keeps the header. */
    @Test
    public void aContactWithTwoNumbersKeepsItsGroupHeader() {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        PhoneBook.install(new String[] {"7", "Ann Lee", "555-0101"}, new String[] {"7", "Ann Lee", "555-0102"},
                new String[] {"9", "Bob Ray", "555-0199"});
        AddVipContactsActivity add = Robolectric.buildActivity(AddVipContactsActivity.class).setup().get();
        ListView list = add.findViewById(R.id.add_vip_contact_list);
        assertTrue(TestBand.runUntil(app, () -> list.getAdapter() != null, 5000));
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.vip_contact_list_index)).getText().toString());
    }
}
