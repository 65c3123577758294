package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data, not app code: the rows of stubs/postalcodes.tsv that both stand-ins search, read
 * from the project's root.
 */
class PostalCodes
{
	static final int COUNTRY = 0, POSTAL_CODE = 1, PLACE = 2, STATE = 3, LATITUDE = 4, LONGITUDE = 5;

	static List<String[]> read() throws IOException
	{
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs", "postalcodes.tsv"), StandardCharsets.UTF_8))
		{
			if (!line.isEmpty())
				rows.add(line.split("\t", -1));
		}
		return rows;
	}
}
