package data;

import java.util.ArrayList;
import java.util.Date;

import print.Printable;

/**
 * The sales summary of a period: one ReportRow per summed item.
 */
public final class Payment implements Printable {

	private final Date startDate;
	private final Date endDate;
	private final ArrayList<ReportRow> rows = new ArrayList<>(14);

	public Payment(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public ArrayList<ReportRow> getRows() {
		return rows;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
