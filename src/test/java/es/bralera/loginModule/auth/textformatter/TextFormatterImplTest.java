/*
 * Checks the template formatter from TextFormatterFactory. <#DATA_name#> is replaced by the
 * parameter's value. <#BEGIN_X#>...<#END_X#> repeats once for each map in the list stored under X,
 * and inside it <#DATA_X##> reads each map's "X#" entry. Output lines end in \r\n, and a loop with
 * no data or no end tag raises TextFormatException.
 */
package es.bralera.loginModule.auth.textformatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TextFormatterImplTest {

	private TextFormatter formatter() throws TextFormatException {
		return TextFormatterFactory.getInstance().getTextFormatter();
	}

	/**
	 * Each loop row is a map whose only key is "ERROR#", the name that <#DATA_ERROR##> reads.
	 */
	private static Map item(String valor) {
		Map m = new HashMap();
		m.put("ERROR#", valor);
		return m;
	}

	@Test
	public void fillsLoopAndDataFields() throws Exception {
		Map params = new HashMap();
		List errors = new ArrayList();
		errors.add(item("uno"));
		errors.add(item("dos"));
		params.put("ERROR", errors);
		params.put("titulo", "Inicio");
		// '$' and '\' are copied literally into the output, as the expected result shows.
		params.put("precio", "$1 \\ 2");
		String template = "<h1><#DATA_titulo#></h1>\n<#BEGIN_ERROR#><p><#DATA_ERROR##></p><#END_ERROR#>\n<#DATA_precio#>";
		String result = formatter().formatTemplate(new ByteArrayInputStream(template.getBytes("UTF-8")), params);
		// Every output line, the last included, ends in \r\n even though the template uses \n.
		assertEquals("<h1>Inicio</h1>\r\n<p>uno</p><p>dos</p>\r\n$1 \\ 2\r\n", result);
	}

	@Test
	public void loopWithoutDataOrEndTagFails() throws Exception {
		String[] templates = { "<#BEGIN_ERROR#>x<#END_ERROR#>", "<#BEGIN_ERROR#>x" };
		for (int i = 0; i < templates.length; i++) {
			Map params = new HashMap();
			// Only the second template gets a list, so the first fails for missing loop data and
			// the second for its missing end tag.
			if (i == 1)
				params.put("ERROR", new ArrayList());
			try {
				formatter().formatString(templates[i], params);
				fail("TextFormatException expected for " + templates[i]);
			} catch (TextFormatException expected) {
			}
		}
	}
}
