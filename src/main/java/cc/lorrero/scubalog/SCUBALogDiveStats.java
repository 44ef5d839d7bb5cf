package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

/**
 * Shows summary statistics over all logged dives. Clicking a statistic's dive number opens that
 * dive.
 */
public class SCUBALogDiveStats extends Activity {
	private SCUBALogUtilities utility;
	private SCUBALogDiveUtilities diveUtility;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(SCUBALogGlobals.globalTheme);
        
		setContentView(R.layout.dive_stats);
		
        utility = new SCUBALogUtilities(this, getIntent());
        diveUtility = new SCUBALogDiveUtilities(this, utility, getIntent());
        
        displayStats();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Leave this blank until we actually do something here.
    }
	
	/**
	 * Scans every dive once, tracking each maximum together with the dive number that set it, plus
	 * totals for the averages, then fills the fields. It runs again to refresh after a dive is
	 * deleted.
	 */
	public void displayStats() {
		// We have a myriad local variables that keep track of statistics and such.
		
		int statsMeasureIn = SCUBALogGlobals.defaultMeasure;
		// Depths and SAC rates keep their own counts because only dives with a unit of measure
		// take part in those averages, and for SAC only positive rates.
		int numberOfDepthsMeasured = 0;
		int numberOfSACRatesMeasured = 0;
		
		int maxABT = 0;
		int maxABTDiveNumber = 0;
		int totalABT = 0;
		
		int maxTBT = 0;
		int maxTBTDiveNumber = 0;
		int totalTBT = 0;

		int earliestTimeIn = 24*60;  // Minutes past midnight, at most
		int earliestTimeInDiveNumber = 0;
		
		int latestTimeOut = 0;
		int latestTimeOutDiveNumber = 0;
		
		double maxMaxDepth = 0.0;
		int maxMaxDepthDiveNumber = 0;
		double totalMaxDepth = 0.0;

		// A space sorts below every letter (0x20 against 0x41 for 'A'), so any recorded pressure
		// group replaces it.
		char maxPG = ' ';
		int maxPGDiveNumber = 0;

		int maxGasUsed = 0;
		int maxGasUsedDiveNumber = 0;
		
		// Starts at the largest double so the first positive rate always becomes the minimum.
		double minSACRate = Double.MAX_VALUE;
		int minSACRateDiveNumber = 0;
		double maxSACRate = 0.0;
		int maxSACRateDiveNumber = 0;
		double totalSACRate = 0.0;
		
		// A measure of 0 means no unit, and the labels then wait for the first dive that has one.
		if (statsMeasureIn != SCUBALogGlobals.MEASURE_UNKNOWN) {
			setStatsLabelsMeasures(statsMeasureIn);
		}
		
        SCUBALogDBAdapter diveDB = new SCUBALogDBAdapter(this);
        diveDB.open();

        Cursor diveCursor = diveDB.fetchAllDives();
        if (diveCursor != null) {
	        startManagingCursor(diveCursor);        	
	
	        // It's possible that a new installation has no dives yet...
	        if (diveCursor.moveToFirst()) {
	        	
	        	// Looked up once and reused for the first row, every row in the loop, and the last
	        	// row.
	        	int diveNumberIndex = diveCursor.getColumnIndex("dive_number");
	        	
	        	// The number of dives is the count of the cursor.
	        	
	        	int numberOfDives = diveCursor.getCount();
	        	utility.setTextField(R.id.number_of_dives, String.format("%d", numberOfDives));
	        	
	        	// The first dive is the first row of the cursor.
	        	        	
	        	utility.setDateField(R.id.first_dive, diveCursor.getLong(diveCursor.getColumnIndex("date")));
	        	diveUtility.setPrefixedDiveNumber(R.id.first_dive_number, diveCursor.getInt(diveNumberIndex));
	
	        	// This is where we will zip through all of the dives. Read out and determine first time in,
	        	// latest time out, total and avg ABT and TBT's, highest PG, etc.

	        	do {
	        		int diveNumber = diveCursor.getInt(diveNumberIndex);
	        		
	        		int time = diveCursor.getInt(diveCursor.getColumnIndex("time_in"));
	            	if (time < earliestTimeIn) {
	            		earliestTimeIn = time;
	            		earliestTimeInDiveNumber = diveNumber;
	            	}
	        
	        		time = diveCursor.getInt(diveCursor.getColumnIndex("time_out"));
	        		if (time > latestTimeOut) {
	        			latestTimeOut = time;
	        			latestTimeOutDiveNumber = diveNumber;
	        		}
	        
	        		time = diveCursor.getInt(diveCursor.getColumnIndex("actual_bottom_time"));	        	
	        		if (time > maxABT) {
	        			maxABT = time;
	        			maxABTDiveNumber = diveNumber;
	        		}
	        		totalABT += time;
	        
	        		time = diveCursor.getInt(diveCursor.getColumnIndex("total_bottom_time"));
	        		if (time > maxTBT) {
	        			maxTBT = time;
	        			maxTBTDiveNumber = diveNumber;
	        		}
	        		totalTBT += time;
	        
	        		// Depths, gas used and SAC rates are counted only for dives with a unit of measure,
	        		// and are converted to the unit of the first such dive.
	        		
	        		int measureIn = diveCursor.getInt(diveCursor.getColumnIndex("measure_in"));
	        		if (measureIn != SCUBALogGlobals.MEASURE_UNKNOWN) {
	        			if (statsMeasureIn == SCUBALogGlobals.MEASURE_UNKNOWN) {
	        				statsMeasureIn = measureIn;
	        				setStatsLabelsMeasures(statsMeasureIn);
	        			}
	        			
	        			// The SAC rate is computed in the dive's own units, before converting.
	        			double maxDepth = utility.parsePossibleDouble(diveCursor.getString(diveCursor.getColumnIndex("max_depth")));
	        			int gasUsed = (int) diveUtility.getGasUsed(diveCursor.getString(diveCursor.getColumnIndex("start_pressure")), diveCursor.getString(diveCursor.getColumnIndex("end_pressure")));	        			
	        			// Gas is breathed during the actual bottom time, so the SAC rate uses the ABT,
	        			// as the dive screens do.
	        			double sacRate = diveUtility.getSACRate(diveCursor.getInt(diveCursor.getColumnIndex("actual_bottom_time")), maxDepth, gasUsed, measureIn);
	        			
	        			maxDepth = utility.convertDepth(measureIn, statsMeasureIn, maxDepth);
	        			// The cast truncates the converted pressure to whole units.
	        			gasUsed = (int) utility.convertGasPressure(measureIn, statsMeasureIn, gasUsed);
	        			sacRate = utility.convertGasPressure(measureIn, statsMeasureIn, sacRate);
	        			
						if (maxDepth > maxMaxDepth) {
						    maxMaxDepth = maxDepth;
						    maxMaxDepthDiveNumber = diveNumber;
						}
						totalMaxDepth += maxDepth;
						numberOfDepthsMeasured++;
	
						// If the gas used is 0 or negative, the dive was likely "off-gas"; e.g., OWSI-M dive,
						// or the values haven't been entered.
						
						if (gasUsed > 0) {
							if (gasUsed > maxGasUsed) {
								maxGasUsed = gasUsed;
								maxGasUsedDiveNumber = diveNumber;
							}
						}
						
						if (sacRate > 0) {
							if (sacRate < minSACRate) {
								minSACRate = sacRate;
								minSACRateDiveNumber = diveNumber;
							}
							if (sacRate > maxSACRate) {
								maxSACRate = sacRate;
								maxSACRateDiveNumber = diveNumber;
							}
							totalSACRate += sacRate;
							numberOfSACRatesMeasured++;
						}
	        		}
 		
	        		// Only the first character of the pressure group is compared.
	        		
	        		String pressureGroupString = diveCursor.getString(diveCursor.getColumnIndex("end_pressure_group"));
		        	if (pressureGroupString != null && pressureGroupString.length() > 0) {
		        		char pressureGroup = pressureGroupString.charAt(0);
		        		if (pressureGroup > maxPG) {
		        			maxPG = pressureGroup;
		        			maxPGDiveNumber = diveNumber;
		        		}
		        	}
	        	} while (diveCursor.moveToNext());
	        	
	        	// And once maxTime etc. have been determined, you can print the information straight to
	        	// the fields.
	        	
	        	utility.setTimeField(R.id.earliest_time_in, earliestTimeIn, false);
	        	diveUtility.setPrefixedDiveNumber(R.id.earliest_time_in_number, earliestTimeInDiveNumber);
	        	
	        	utility.setTimeField(R.id.latest_time_out, latestTimeOut, false);
	        	diveUtility.setPrefixedDiveNumber(R.id.latest_time_out_number, latestTimeOutDiveNumber);
	        	
	        	utility.setTimeField(R.id.max_ABT, maxABT, false);
	        	diveUtility.setPrefixedDiveNumber(R.id.max_ABT_number, maxABTDiveNumber);
	        	// Integer division floors the average; e.g. 125 minutes of ABT over 2 dives shows
	        	// as 62. numberOfDives is at least 1 here because moveToFirst succeeded.
	        	utility.setTimeField(R.id.avg_ABT, totalABT / (numberOfDives), false);
	        	utility.setTextField(R.id.avg_ABT_number, String.format("(%d dives)", numberOfDives));
	
	        	utility.setTimeField(R.id.max_TBT, maxTBT, false);
	        	diveUtility.setPrefixedDiveNumber(R.id.max_TBT_number, maxTBTDiveNumber);
	        	utility.setTimeField(R.id.avg_TBT, totalTBT / (numberOfDives), false);
	        	utility.setTextField(R.id.avg_TBT_number, String.format("(%d dives)", numberOfDives));
	        	
	        	utility.setTextField(R.id.max_depth, String.format("%.1f", maxMaxDepth));
	        	diveUtility.setPrefixedDiveNumber(R.id.max_depth_number, maxMaxDepthDiveNumber);
	        	utility.setTextField(R.id.avg_max_depth, numberOfDepthsMeasured > 0 ? String.format("%.1f", totalMaxDepth / numberOfDepthsMeasured) : null);
	        	utility.setTextField(R.id.avg_max_depth_number, String.format("(%d dives)", numberOfDepthsMeasured));
	
	        	utility.setTextField(R.id.max_pg, String.format("%c", maxPG));
	        	diveUtility.setPrefixedDiveNumber(R.id.max_pg_number, maxPGDiveNumber);
	        	
	        	utility.setIntField(R.id.max_gas_used, maxGasUsed);
	        	diveUtility.setPrefixedDiveNumber(R.id.max_gas_used_number, maxGasUsedDiveNumber);

	        	utility.setTextField(R.id.min_sac_rate, numberOfSACRatesMeasured > 0 ? String.format("%.2f", minSACRate) : null);
	        	diveUtility.setPrefixedDiveNumber(R.id.min_sac_rate_number, minSACRateDiveNumber);
	        	utility.setTextField(R.id.avg_sac_rate, numberOfSACRatesMeasured > 0 ? String.format("%.2f", totalSACRate / numberOfSACRatesMeasured) : null);
	        	utility.setTextField(R.id.avg_sac_rate_number, String.format("(%d dives)", numberOfSACRatesMeasured));
	        	utility.setDoubleField(R.id.max_sac_rate, maxSACRate);
	        	diveUtility.setPrefixedDiveNumber(R.id.max_sac_rate_number, maxSACRateDiveNumber);
	        	
	        	// The last dive is the last row of the cursor.
	        	
	        	diveCursor.moveToLast();
	        	utility.setDateField(R.id.last_dive, diveCursor.getLong(diveCursor.getColumnIndex("date")));
	        	diveUtility.setPrefixedDiveNumber(R.id.last_dive_number, diveCursor.getInt(diveNumberIndex));
	        	
	        	// Cumulative dive time is taken from the last row as stored, not summed during the
	        	// loop.
	        	utility.setTimeField(R.id.cumulative_dive_time, diveCursor.getInt(diveCursor.getColumnIndex("cumulative_dive_time")), true);
	        }        
	        
	        // The cursor is released from activity management before it is closed.
	        stopManagingCursor(diveCursor);
	        diveCursor.close();
        }
        diveDB.close();
	}
	
	private void setStatsLabelsMeasures(int measureIn) {
		utility.setOneMeasure(measureIn, R.id.max_depth_label, "ft", "m");
		utility.setOneMeasure(measureIn, R.id.avg_max_depth_label, "ft", "m");
			
		utility.setOneMeasure(measureIn, R.id.max_gas_used_label, "psi", "bar");
			
		utility.setOneMeasure(measureIn, R.id.min_sac_rate_label, "psi/min", "bar/min");
		utility.setOneMeasure(measureIn, R.id.avg_sac_rate_label, "psi/min", "bar/min");
		utility.setOneMeasure(measureIn, R.id.max_sac_rate_label, "psi/min", "bar/min");
	}
	
	public void myClickHandler(View view) {
		// The clicked view's id maps to the dive number shown in it.
		int diveNumber = diveUtility.getPrefixedDiveNumber(view.getId());
		diveUtility.displayDive(diveNumber);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {			
		// Only ACTIVITY_DIVE_DISPLAY is handled; any other result neither deletes nor refreshes.
		case SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY:
			// If returning with a dive number, that dive is to be deleted.
			if (resultCode == android.app.Activity.RESULT_OK) {
				// -1 comes back when the extra is absent, and the check below skips it along with
				// 0.
				int diveNumber = data.getIntExtra("cc.lorrero.scubalog.delete_dive_number", -1);
				if (diveNumber > 0) {
					diveUtility.deleteDive(diveNumber);
				}
			}
			
			// Regardless of how activity ended up, refresh.			
			displayStats();
		}
	}
}
