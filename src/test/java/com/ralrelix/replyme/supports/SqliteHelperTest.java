/*
 * Robolectric test of SqliteHelper's single stored question, kept in the app's SQLite database: it
 * is written, read back through a second helper, dropped, and written again.
 */
package com.ralrelix.replyme.supports;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The last question kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {

    private static DataList question(String id, String text) {
        // The same name and image URL are used for every question, so only the id and text tell
        // two rows apart.
        DataList question = new DataList();
        question.set_id(id);
        question.setName("mina");
        question.setImage_url("c7.png");
        question.setQuestion(text);
        return question;
    }

    @Test
    public void storesReadsAndDropsTheLastQuestion() {
        SqliteHelper helper = new SqliteHelper(RuntimeEnvironment.getApplication());
        helper.addDataQuestion(question("7", "What did you eat today?"));

        // A second helper on the same application reads the row, which shows it reached the
        // database and was not only held by the first helper.
        SqliteHelper reader = new SqliteHelper(RuntimeEnvironment.getApplication());
        List<DataList> rows = reader.getDataProfile();
        reader.close();
        assertEquals(1, rows.size());
        assertEquals("7", rows.get(0).get_id());
        assertEquals("mina", rows.get(0).getName());
        assertEquals("c7.png", rows.get(0).getImage_url());
        assertEquals("What did you eat today?", rows.get(0).getQuestion());

        // deleteTable empties the rows. The add after it shows the table can still be written to.
        helper.deleteTable();
        assertEquals(0, helper.getDataProfile().size());
        helper.addDataQuestion(question("8", "Where do you live?"));
        // After the drop, the only row is the new question "8".
        assertEquals("8", helper.getDataProfile().get(0).get_id());
        helper.close();
    }
}
