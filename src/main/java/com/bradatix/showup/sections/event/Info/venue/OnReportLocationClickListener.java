package com.bradatix.showup.sections.event.Info.venue;

/**
 * Callback to be executed when the report location button is clicked.
 */
public interface OnReportLocationClickListener {
	/**
	 * Called with no arguments, so no location travels with the click.
	 */
	public void onReportLocationClicked();
}
