/*
 * Turns a catalog statement's result into PDF bytes. getPDF reads the driver code and the field
 * texts from the request, then collects text lines: the title, the joined arguments, the column
 * labels and one line per row. The result set is closed before the PDF is started. The lines are
 * then laid out LINES_PER_PAGE to a page in 10-point Helvetica, and the saved document is returned
 * as a byte array.
 */
package server.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jdom.Element;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;

/**
 * A report as a PDF. The request ({@code REPORTREQUEST} with {@code driver} and a {@code package}
 * of fields) names a catalog statement, which runs with the package's fields; the PDF holds the
 * statement's {@code title}, the fields, the column names and one line per row.
 */
public class ReportMaker {

	/**
	 * The default PDPage is Letter, 792 points high, and text starts 50 points below its top with
	 * a leading of 14, so 50 lines run from 742 down to 56.
	 */
	private static final int LINES_PER_PAGE = 50;
	private final Element request;
	private final String bd;

	public ReportMaker(Element request, String bd) {
		this.request = request;
		this.bd = bd;
	}

	public byte[] getPDF() throws IOException {
		String code = request.getChildText("driver");
		List<String> args = new ArrayList<>();
		// A package element must be present; the order of its field children is the statement's
		// argument order.
		for (Object field : request.getChild("package").getChildren("field")) {
			args.add(((Element) field).getText());
		}
		List<String> lines = new ArrayList<>();
		// A statement without a title attribute shows its code instead.
		lines.add(QueryRunner.getStatement(code).getAttributeValue("title", code));
		lines.add(String.join("  ", args));
		QueryRunner query = new QueryRunner(bd, code, args.toArray(new String[0]));
		try (ResultSet rs = query.ejecutarMTSELECT(ConnectionsPool.getConnection(bd))) {
			ResultSetMetaData md = rs.getMetaData();
			List<String> row = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.add(md.getColumnLabel(i));
			}
			lines.add(String.join(" | ", row));
			while (rs.next()) {
				row.clear();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// String.valueOf turns an SQL NULL into the text null.
					row.add(String.valueOf(rs.getString(i)));
				}
				lines.add(String.join(" | ", row));
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		try (PDDocument pdf = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			// For 120 lines, first takes 0, 50 and 100, giving pages of 50, 50 and 20 lines; the
			// title and argument lines always make at least one page.
			for (int first = 0; first < lines.size(); first += LINES_PER_PAGE) {
				PDPage page = new PDPage();
				pdf.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
					text.beginText();
					text.setFont(font, 10);
					text.setLeading(14);
					text.newLineAtOffset(50, page.getMediaBox().getHeight() - 50);
					for (String line : lines.subList(first, Math.min(first + LINES_PER_PAGE, lines.size()))) {
						text.showText(line);
						text.newLine();
					}
					text.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			return out.toByteArray();
		}
	}
}
