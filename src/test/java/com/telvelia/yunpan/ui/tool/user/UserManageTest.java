/*
 * Drives the member-sharing screen on a Robolectric phone. Both tests sign in, reach
 * UserManageActivity through openMembers and wait in row for the first member row. The first test
 * spoils the access token, decodes the invite QR code and deletes the row. The second test checks
 * that a member who has signed in sees neither the invite entry nor the delete button.
 */
package com.telvelia.yunpan.ui.tool.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneHost;
import standin.PhoneTest;

/** Sharing and its rules: Mine -> device share lists the members; only the admin invites and removes. */
@RunWith(RobolectricTestRunner.class)
public class UserManageTest extends PhoneTest {
    /**
     * The serial the invite code must resolve to. It is also the device whose membership of 10002
     * both tests check on the cloud state.
     */
    private static final String SN1 = "TV21A0000001";

    @Test
    public void adminInvitesByQrAndRemovesAMemberAfterTheExpiredTokenIsRenewed() throws Exception {
        phone.signIn();
        OneServerUserInfo cloudUser = LoginManage.getInstance().getOneServerUserInfo();
        // The token is spoiled before the list is fetched. The list still loads, and the token
        // differs afterwards, which shows the client replaced the token while making that request.
        cloudUser.setAccessToken("expired");
        ListView users = openMembers();
        assertEquals("Chen", ((TextView) row(users).findViewById(R.id.tv_user_name)).getText().toString());
        assertNotEquals("expired", cloudUser.getAccessToken());

        phone.click(R.id.layout_add_user);
        AddUserActivity add = (AddUserActivity) phone.runUntil(AddUserActivity.class, 10000);
        // The ARGB pixels of the bitmap shown in invite_code are read out and decoded with ZXing.
        // PURE_BARCODE tells the reader the image holds nothing but the code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.invite_code)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        // The invite code is whatever follows "telvelia_", and the +9 skips that prefix's 9
        // characters, so "x/telvelia_K7" gives "K7". The first field the cloud state holds for
        // that code must be the device serial.
        assertEquals(SN1, servers.cloudState.inviteCodeInfo(text.substring(text.indexOf("telvelia_") + 9))[0]);
        // Finishing the invite screen brings UserManageActivity back to the front, which the next
        // line waits for. users still refers to that screen's list.
        add.finish();

        phone.runUntil(UserManageActivity.class, 3000);
        row(users).findViewById(R.id.delete_user).performClick();
        phone.answerDialog();
        phone.runFor(2000);
        // Both the server and the screen must reflect the removal: the membership is gone, and the
        // empty-list layout is shown in place of rows.
        assertFalse(servers.cloudState.isMember(SN1, 10002));
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.layout_empty_list).getVisibility());
    }

    @Test
    public void memberSeesTheMembersButNeitherInviteNorRemove() {
        phone.signIn("880002");
        View row = row(openMembers());
        assertEquals(View.GONE, phone.top().findViewById(R.id.layout_add_user).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.delete_user).getVisibility());
        // Only viewing the list must leave 10002's membership as it was.
        assertTrue(servers.cloudState.isMember(SN1, 10002));
    }

    private ListView openMembers() {
        phone.click(R.id.layout_mine);
        phone.clickItem(R.id.listview_tools, 0);
        return PhoneHost.find(phone.runUntil(UserManageActivity.class, 5000).findViewById(R.id.listview_users), ListView.class);
    }

    /** The first member row, once the list has loaded. */
    private View row(ListView users) {
        // getChildCount includes header views. With one header and no rows, the count equals the
        // header count, so the loop keeps stepping, at most 200 times. If the list is still empty
        // after that, the result is null and the caller's findViewById throws.
        for (int i = 0; i < 200 && users.getChildCount() <= users.getHeaderViewsCount(); i++) phone.step();
        return users.getChildAt(users.getHeaderViewsCount());
    }
}
