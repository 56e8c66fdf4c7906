/*
 * Checks ReadExcel in two ways: against a workbook written on the spot with jxl, and against the
 * app's bundled string resources. The first test shows that the language code picks the column,
 * that empty cells are skipped, that only the first sheet is read and that the code "fr" yields an
 * empty list. The second shows that getUIString follows the novax_lang preference and agrees with
 * the lookups by resource and by index.
 */
package com.welnotro.navigator.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welnotro.navigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class ReadExcelTest {

	// The UI strings of a workbook's first sheet, column 0 English, column 1 German.
	@Test
	public void readsTheChosenLanguageColumnOfTheFirstSheet() throws Exception {
		// Row 1 has only a German cell and a second sheet holds text, so the English and German
		// lists differ in length and anything read from the other sheet would show.
		File xls = File.createTempFile("strings", ".xls");
		WritableWorkbook w = Workbook.createWorkbook(xls);
		WritableSheet sheet = w.createSheet("ui", 0);
		sheet.addCell(new Label(0, 0, "Pair"));
		sheet.addCell(new Label(1, 0, "Koppeln"));
		sheet.addCell(new Label(1, 1, "nur Deutsch"));
		sheet.addCell(new Label(0, 2, "Settings"));
		sheet.addCell(new Label(1, 2, "Einstellungen"));
		w.createSheet("other", 1).addCell(new Label(0, 0, "not read"));
		// The workbook must be written and closed before ReadExcel opens the same path.
		w.write();
		w.close();

		ReadExcel en = new ReadExcel();
		en.setInputFile(xls.getAbsolutePath(), "en");
		// the empty cell of row 1 is left out
		assertEquals(Arrays.asList("Pair", "Settings"), en.read());
		ReadExcel de = new ReadExcel();
		de.setInputFile(xls.getAbsolutePath(), "de");
		assertEquals(Arrays.asList("Koppeln", "nur Deutsch", "Einstellungen"), de.read());
		ReadExcel fr = new ReadExcel();
		fr.setInputFile(xls.getAbsolutePath(), "fr");
		assertTrue(fr.read().isEmpty());
	}

	@Test
	public void uiStringsFollowTheLanguageSettingOneLineEach() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> en = ReadExcel.getUIString(app);
		// commit writes the preference synchronously, so the next getUIString call already reads
		// German.
		app.getSharedPreferences("nav", 0).edit().putInt("novax_lang", 1).commit();
		List<String> de = ReadExcel.getUIString(app);
		// Both resources have 123 lines, so an index names the same text in either language.
		assertEquals(123, en.size());
		assertEquals(123, de.size());
		assertEquals("App Version", en.get(28));
		assertEquals("App-Version", de.get(28));
		assertEquals(ReadExcel.getUIString(app, R.raw.navigator_en), en);
		assertEquals(de.get(27), ReadExcel.getLabel(app, R.raw.navigator_de, 27));
	}
}
