/*
 * Checks the model classes and the image rotator under Robolectric, which lets Android classes
 * such as Bitmap and ExifInterface run on the JVM. The JSON parsers are fed literal objects, and
 * their string getters are compared in one '|'-joined line, so a single failure shows every field
 * at once. The SQL builders are checked by splitting their form-encoded output on '&' and
 * URL-decoding each field through fields. The rotator test writes real JPEG files with jpeg and
 * hands their paths to ImageRotator.rotateImage.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.rensario.imajournalist.Models.CommentModel;
import com.rensario.imajournalist.Models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** UserModel.JsonParser reads every profile field, the follower count from f_say. */
    @Test
    public void userJsonParser() throws Exception {
        // f_say is the only numeric field and is checked on its own as an int. The ten string
        // fields are compared together, in the order the getters are listed.
        UserModel user = new UserModel().JsonParser(new JSONObject("{\"f_say\":1900,\"username\":\"ann\",\"user_image\":\"null\","
                + "\"uid\":\"u1\",\"email\":\"a@b.c\",\"phone\":\"123\",\"birth\":\"1.1.2000\",\"image_back\":\"http://i/b\","
                + "\"work\":\"paper\",\"work_location\":\"Baku\",\"location\":\"Azerbaijan\"}"));
        assertEquals(1900, user.getFollower_count());
        assertEquals("ann|null|u1|a@b.c|123|1.1.2000|http://i/b|paper|Baku|Azerbaijan", String.join("|", user.getUsername(),
                user.getUser_image(), user.getUid(), user.getEmail(), user.getPhone(), user.getBirth(), user.getImage_back(),
                user.getWork(), user.getWork_location(), user.getLocation()));
    }

    /** sJsonParser keeps only the short form (username, image, uid); absent keys read as empty text. */
    @Test
    public void userShortParser() throws Exception {
        // The input carries an email that the short parser must not read, so getEmail stays null.
        // The user_image key is absent here and reads as an empty string instead.
        UserModel user = new UserModel().sJsonParser(new JSONObject("{\"username\":\"bob\",\"uid\":\"u2\",\"email\":\"x@y.z\"}"));
        assertEquals("bob", user.getUsername());
        assertEquals("u2", user.getUid());
        assertEquals("", user.getUser_image());
        assertNull(user.getEmail());
    }

    /** UserModel.getSqlQuery is a form: sql= the INSERT with placeholders, then each value as params[], quotes and '&' kept whole. */
    @Test
    public void userSqlQuery() throws Exception {
        // The setters follow the column order of the INSERT. Each optional field carries the text
        // "null", which is sent as an ordinary parameter.
        UserModel user = new UserModel();
        user.setUid("u3");
        // The apostrophe and '&' test the encoding: a raw '&' in a value would split the form into
        // an extra field inside fields.
        user.setUsername("Tom's & Jerry");
        user.setBirth("2.2.1990");
        user.setPhone("null");
        user.setEmail("t@j.com");
        user.setWork("null");
        user.setWork_location("null");
        user.setUser_image("null");
        user.setImage_back("null");
        user.setLocation("Turkey");
        String query = user.getSqlQuery();
        // The undecoded prefix proves the body is URL-encoded: spaces become '+' and backticks
        // become %60. The decoded comparison below could not catch a body sent raw.
        assertTrue(query, query.startsWith("sql=INSERT+INTO+%60users%60"));
        // After decoding, the query text comes first, then ten params[] values in column order,
        // one form field each.
        assertEquals("sql=INSERT INTO `users` (`uid`, `username`, `birth`, `phone`, `email`, `work`, `work_location`, `user_image`, "
                + "`image_back`, `location`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)|params[]=u3|params[]=Tom's & Jerry|params[]=2.2.1990|"
                + "params[]=null|params[]=t@j.com|params[]=null|params[]=null|params[]=null|params[]=null|params[]=Turkey", fields(query));
    }

    /** The form's fields, decoded, joined by '|'. */
    private static String fields(String form) throws Exception {
        // Splitting on '&' before decoding keeps an encoded '&' inside its value. For "Tom's &
        // Jerry" the raw field holds the '&' encoded, and it turns back into '&' only after the
        // split.
        StringBuilder out = new StringBuilder();
        for (String field : form.split("&")) {
            // The first field gets no separator, so n fields give n-1 bars.
            out.append(out.length() == 0 ? "" : "|").append(URLDecoder.decode(field, "UTF-8"));
        }
        return out.toString();
    }

    /** CommentModel.JsonParser takes the author from username/user_image and a long timestamp; getSqlQuery inserts the comment. */
    @Test
    public void commentParserAndSql() throws Exception {
        // The timestamp 1600000000123 is larger than the int maximum 2147483647, so the parser
        // must read it as a long.
        CommentModel comment = new CommentModel().JsonParser(new JSONObject("{\"comment_post_uid\":\"p1\",\"comment_text\":\"It's 'hi'\","
                + "\"comment_timestamp\":1600000000123,\"uid\":\"c1\",\"comment_user_uid\":\"u1\",\"username\":\"ann\",\"user_image\":\"http://i/a\"}"));
        assertEquals("p1|It's 'hi'|c1|u1|ann|http://i/a", String.join("|", comment.getComment_post_uid(), comment.getComment_text(),
                comment.getUid(), comment.getComment_user_uid(), comment.getComment_username(), comment.getComment_user_image()));
        assertEquals(1600000000123L, comment.getComment_timestamp());
        // Only the five comment columns are inserted; username and user_image are parsed but never
        // sent. The timestamp goes out as the decimal text of the long.
        assertEquals("sql=insert into `comments` (`comment_post_uid`, `comment_text`, `comment_timestamp`, `uid`, `comment_user_uid`) "
                + "VALUES (?, ?, ?, ?, ?)|params[]=p1|params[]=It's 'hi'|params[]=1600000000123|params[]=c1|params[]=u1", fields(comment.getSqlQuery()));
    }

    /** ImageRotator: Exif orientation 6 turns the picture a quarter; an upright file leaves it as it is. */
    @Test
    public void imageRotatorFollowsExif() throws Exception {
        // A 40x20 bitmap is wider than it is tall, so a quarter turn shows up as swapped
        // dimensions, 20x40.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // With no orientation tag written, the rotator must return the very same Bitmap instance,
        // which assertSame checks by identity.
        assertSame(bitmap, ImageRotator.rotateImage(bitmap, jpeg(bitmap, null).getPath()));
        Bitmap turned = ImageRotator.rotateImage(bitmap, jpeg(bitmap, "6").getPath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    /**
     * Compresses the bitmap to a JPEG in a fresh temp file at quality 90. A non-null orientation
     * is then written as the Exif orientation tag; null skips the Exif step.
     */
    private static File jpeg(Bitmap bitmap, String orientation) throws Exception {
        File file = File.createTempFile("rotator", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            // ExifInterface edits the closed file in place. The tag reaches the file only when
            // saveAttributes runs.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }
}
