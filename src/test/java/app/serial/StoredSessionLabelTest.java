/*
 * Builds a UserSessionData113 with entries in each nested type and collection and requires
 * getLabel() to equal the JSON that Gson writes. That Gson writes nulls, uses the default date
 * format and has the four registered serializers.
 */
package app.serial;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.OfflineVendData;
import com.rentedex.laundrylink.usersession.data.UserSessionData113;
import com.rentedex.laundrylink.usersession.data.VendLogEntryData100;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

/** The session file's hash check needs getLabel() to equal what Gson writes with the serializers. */
@RunWith(RobolectricTestRunner.class)
public class StoredSessionLabelTest {
    @Test
    public void newestLayoutLabelEqualsSerializedJson() {
        // Any difference from this builder, such as another date format or a missing serializer,
        // would make the two strings differ.
        Gson gson = new GsonBuilder().serializeNulls().setDateFormat(DateFormat.DEFAULT, DateFormat.DEFAULT)
                .registerTypeAdapter(UserSessionData113.class, new UserSessionData113Serializer())
                .registerTypeAdapter(CardInformation.class, new CardInformationSerializer())
                .registerTypeAdapter(EventInfo.class, new EventInfoSerializer())
                .registerTypeAdapter(VendLogEntryData100.class, new VendLogEntryData100Serializer())
                .create();
        UserSessionData113 data = new UserSessionData113();
        data.Version = "1.13";
        data.Hash = "";
        // The embedded double quote checks that getLabel escapes strings as Gson does.
        data.EmailAddress = "a\"b@example.com";
        data.HadSuccessfulLogin = true;
        // A fixed date keeps both outputs equal, and both format it with DateFormat.DEFAULT.
        data.LastRefreshDate = new Date(1700000000000L);
        data.CardInformation = new CardInformation();
        Machine106 machine = new Machine106();
        machine.Label = "W12/14";
        machine.GroupNameArrayList.add("Front");
        // The machine's list and map hold entries, so their contents are compared rather than
        // empty values.
        machine.AdditionalInformation.put("k", "v");
        data.MachineArrayList.add(machine);
        data.EventInfoArrayList.add(new EventInfo());
        // A TreeMap gives both outputs the same key order.
        data.SettingsTreeMap = new java.util.TreeMap<>();
        data.SettingsTreeMap.put("HIDE_PRICE", "0");
        data.AddValueAmountArrayList.add(5.0);
        OfflineVendData vend = new OfflineVendData();
        vend.Amount = 1.75;
        data.OfflineVendDataArrayList.add(vend);
        data.RateCounters.TotalVends = 2;
        VendLogEntryData100 log = new VendLogEntryData100();
        log.Machine = machine;
        // The same machine appears again inside the vend log entry, so a nested machine must
        // serialize the same way in both outputs.
        data.VendLogEntryDataArrayList.add(log);
        assertEquals(gson.toJson(data), data.getLabel());
    }
}
