package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentResultTest {
    private static final Uri FIRST = Uri.parse("content://documents/1");
    private static final Uri SECOND = Uri.parse("content://documents/2");

    @Test
    public void aPickerResultYieldsExactlyOneDocument() {
        assertEquals(FIRST, DocumentResult.singleUri(new Intent().setData(FIRST)));
        Intent clipped = new Intent();
        clipped.setClipData(ClipData.newRawUri("", FIRST));
        assertEquals(FIRST, DocumentResult.singleUri(clipped));
        clipped.setData(FIRST);
        assertEquals(FIRST, DocumentResult.singleUri(clipped));

        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("", FIRST);
        clip.addItem(new ClipData.Item(SECOND));
        several.setClipData(clip);
        for (Intent refused : new Intent[] {null, new Intent(), several}) {
            try {
                DocumentResult.singleUri(refused);
                fail("accepted " + refused);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
