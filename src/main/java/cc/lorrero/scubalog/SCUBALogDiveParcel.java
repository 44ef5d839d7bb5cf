/*
 * Carries one dive-log entry between Android components as a Parcelable. The public fields are
 * filled by one of three constructors: one sets unset markers and global defaults, one takes every
 * value, and one reads a Parcel. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order and with the same types. Photos and the two signature images go into
 * the stream as a count or byte length followed by their data. CREATOR lets the platform rebuild
 * an instance through the Parcel constructor.
 */
package cc.lorrero.scubalog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class SCUBALogDiveParcel implements Parcelable {
	public int diveNumber;
	public long dateAndTimeIn;
	public String site;
	/**
	 * Latitude and longitude default to 91.0 and 181.0, just outside the valid ranges of ±90 and
	 * ±180, so these values mark a position that was never set.
	 */
	public double latitude;
	public double longitude;
	
	public String diveShop;
	public String boatShore;
	/**
	 * In the default constructor these int times and intervals start at -1, which marks them
	 * unset; the cumulative totals further down start at 0 instead.
	 */
	public int lastTimeOut;
	/**
	 * Pressure groups are single chars, with ' ' meaning none; they travel through the parcel as
	 * ints.
	 */
	public char lastPressureGroup;
	public int surfaceInterval;
	public int timeIn;
	public char startPressureGroup;
	public String maxDepth;
	public double partialPressureO2;
	public String equivalentAirDepth;
	public int safetyStop;
	public int timeOut;
	public int actualBottomTime;
	public int residualNitrogenTime;
	public int totalBottomTime;
	public char endPressureGroup;
	public int cumulativeDiveTime;
	public int exposureO2;
	public int cumulativeExposureO2;

	public String visibility;
	public String temperature;
	public String weather;
	public String water;

	public String computer;
	public String tank;
	public String gas;
	public String startPressure;
	public String endPressure;
	public String thermal;
	public String weight;

	public String notes;
	/**
	 * May be null on a newly built object, but is never null after unparcelling, because a null
	 * list is written as a count of 0.
	 */
	public Vector<Uri> photos;
	
	public String buddy;
	/**
	 * Signatures are not parcelled as Bitmaps but as byte arrays made by SCUBALogUtilities, each
	 * prefixed by its length.
	 */
	public Bitmap buddySignature;
	
	public String owsiDM;
	public Bitmap owsiDMSignature;
	public String owsiDMProNumber;
	
	public int measureIn;
	
	// Allocates a parcel with unset fields and the global defaults.
	
	public SCUBALogDiveParcel() {
		diveNumber = 0;
		dateAndTimeIn = 0;
		site = null;
		latitude = 91.0;
		longitude = 181.0;
		diveShop = SCUBALogGlobals.defaultDiveShop;
		boatShore = SCUBALogGlobals.defaultBoatShore;
		lastTimeOut = -1;
		lastPressureGroup = ' ';
		surfaceInterval = -1;
		timeIn = -1;
		startPressureGroup = ' ';
		maxDepth = null;
		partialPressureO2 = 0.0;
		equivalentAirDepth = null;
		safetyStop = -1;
		timeOut = -1;
		actualBottomTime = -1;
		residualNitrogenTime = -1;
		totalBottomTime = -1;
		endPressureGroup = ' ';
		cumulativeDiveTime = 0;
		exposureO2 = 0;
		cumulativeExposureO2 = 0;
		visibility = null;
		temperature = null;
		weather = null;
		water = null;
		computer = SCUBALogGlobals.defaultComputer;
		tank = SCUBALogGlobals.defaultTank;
		gas = SCUBALogGlobals.defaultGas;
		startPressure = SCUBALogGlobals.defaultStartPressure;
		endPressure = null;
		thermal = SCUBALogGlobals.defaultThermal;
		weight = SCUBALogGlobals.defaultWeight;
		notes = null;
		photos = null;
		buddy = null;
		buddySignature = null;
		owsiDM = null;
		owsiDMSignature = null;
		owsiDMProNumber = null;
		measureIn = SCUBALogGlobals.defaultMeasure;
	}

	/**
	 * Stores the caller's Vector and Bitmaps directly with no copying, so later changes the caller
	 * makes to them also show up here.
	 */
	public SCUBALogDiveParcel(int inDiveNumber, long inDate,
			String inSite, double inLatitude, double inLongitude,
			String inDiveShop, String inBoatShore,
			int inLastTimeOut, char inLastPressureGroup,
			int inSurfaceInterval,
			int inTimeIn, char inStartPressureGroup,
			String inMaxDepth,
			double inPartialPressureO2, String inEquivalentAirDepth,
			int inSafetyStop,
			int inTimeOut, int inActualBottomTime, int inResidualNitrogenTime, int inTotalBottomTime,
			char inEndPressureGroup, int inCumulativeDiveTime,
			int inExposureO2, int inCumulativeExposureO2,
			String inVisibility, String inTemperature, String inWeather, String inWater,
			String inComputer, String inTank, String inGas, String inStartPressure, String inEndPressure,
			String inThermal, String inWeight,
			String inNotes, Vector<Uri> inPhotos,
			String inBuddy, Bitmap inBuddySignature,
			String inOWSIDM, Bitmap inOWSIDMSignature, String inOWSIDMProNumber,
			int inMeasureIn) {
		diveNumber = inDiveNumber;
		dateAndTimeIn = inDate;
		site = inSite;
		latitude = inLatitude;
		longitude = inLongitude;
		diveShop = inDiveShop;
		boatShore = inBoatShore;
		lastTimeOut = inLastTimeOut;
		lastPressureGroup = inLastPressureGroup;
		surfaceInterval = inSurfaceInterval;
		timeIn = inTimeIn;
		startPressureGroup = inStartPressureGroup;
		maxDepth = inMaxDepth;
		partialPressureO2 = inPartialPressureO2;
		equivalentAirDepth = inEquivalentAirDepth;
		safetyStop = inSafetyStop;
		timeOut = inTimeOut;
		actualBottomTime = inActualBottomTime;
		residualNitrogenTime = inResidualNitrogenTime;
		totalBottomTime = inTotalBottomTime;
		endPressureGroup = inEndPressureGroup;
		cumulativeDiveTime = inCumulativeDiveTime;
		exposureO2 = inExposureO2;
		cumulativeExposureO2 = inCumulativeExposureO2;
		visibility = inVisibility;
		temperature = inTemperature;
		weather = inWeather;
		water = inWater;
		computer = inComputer;
		tank = inTank;
		gas = inGas;
		startPressure = inStartPressure;
		endPressure = inEndPressure;
		thermal = inThermal;
		weight = inWeight;
		notes = inNotes;
		photos = inPhotos;
		buddy = inBuddy;
		buddySignature = inBuddySignature;
		owsiDM = inOWSIDM;
		owsiDMSignature = inOWSIDMSignature;
		owsiDMProNumber = inOWSIDMProNumber;
		measureIn = inMeasureIn;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field in only one of the two shifts every later read onto the wrong data.
	 */
	public SCUBALogDiveParcel(Parcel in) {
		diveNumber = in.readInt();
		dateAndTimeIn = in.readLong();
		site = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();

		diveShop = in.readString();
		boatShore = in.readString();
		lastTimeOut = in.readInt();
		// The char was written with writeInt, which widens it, so narrowing it back restores the
		// same character.
		lastPressureGroup = (char)in.readInt();
		surfaceInterval = in.readInt();
		timeIn = in.readInt();
		startPressureGroup = (char)in.readInt();
		maxDepth = in.readString();
		partialPressureO2 = in.readDouble();
		equivalentAirDepth = in.readString();
		safetyStop = in.readInt();
		timeOut = in.readInt();
		actualBottomTime = in.readInt();
		residualNitrogenTime = in.readInt();
		totalBottomTime = in.readInt();
		endPressureGroup = (char)in.readInt();
		cumulativeDiveTime = in.readInt();
		exposureO2 = in.readInt();
		cumulativeExposureO2 = in.readInt();

		visibility = in.readString();
		temperature = in.readString();
		weather = in.readString();
		water = in.readString();

		computer = in.readString();
		tank = in.readString();
		gas = in.readString();
		startPressure = in.readString();
		endPressure = in.readString();
		thermal = in.readString();
		weight = in.readString();

		notes = in.readString();
		// A fresh Vector is always built; for example, a null photos list writes 0, so the loop
		// below runs zero times and leaves an empty Vector.
		photos = new Vector<Uri>();
		int numberOfPhotos = in.readInt();
		for (int i = 0; i < numberOfPhotos; i++) {
			// Each URI was written as its toString form and is rebuilt here with Uri.parse.
			photos.add(Uri.parse(in.readString()));
		}
		
		buddy = in.readString();
        
        // A length of 0 means no signature was written. A positive length sizes the buffer, which
        // must match the array stored by writeByteArray, since readByteArray rejects a buffer
        // whose length differs.
        int byteArrayLength = in.readInt();
        if (byteArrayLength > 0) {
        	byte[] byteArrayImage = new byte[byteArrayLength];
        	in.readByteArray(byteArrayImage);
        	buddySignature = SCUBALogUtilities.byteArrayToBitmap(byteArrayImage);
        } else {
        	buddySignature = null;
        }
			
		owsiDM = in.readString();
		
        // Reuses the same length variable; the owner signature follows the same length-then-bytes
        // layout as the buddy signature.
        byteArrayLength = in.readInt();
        if (byteArrayLength > 0) {
        	byte[] byteArrayImage = new byte[byteArrayLength];
        	in.readByteArray(byteArrayImage);
        	owsiDMSignature = SCUBALogUtilities.byteArrayToBitmap(byteArrayImage);
        } else {
        	owsiDMSignature = null;
        }
		
        owsiDMProNumber = in.readString();
        
        measureIn = in.readInt();
	}
	
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
		// The write order here is the contract the Parcel constructor depends on.
		out.writeInt(diveNumber);
		out.writeLong(dateAndTimeIn);
        out.writeString(site);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
        
        out.writeString(diveShop);
        out.writeString(boatShore);
		out.writeInt(lastTimeOut);
        // A char passed to writeInt is widened to its numeric code.
        out.writeInt(lastPressureGroup);
		out.writeInt(surfaceInterval);
		out.writeInt(timeIn);
        out.writeInt(startPressureGroup);
        out.writeString(maxDepth);
		out.writeDouble(partialPressureO2);
        out.writeString(equivalentAirDepth);
		out.writeInt(safetyStop);
		out.writeInt(timeOut);
		out.writeInt(actualBottomTime);
		out.writeInt(residualNitrogenTime);
		out.writeInt(totalBottomTime);
        out.writeInt(endPressureGroup);
        out.writeInt(cumulativeDiveTime);
        out.writeInt(exposureO2);
		out.writeInt(cumulativeExposureO2);
        
        out.writeString(visibility);
        out.writeString(temperature);
        out.writeString(weather);
        out.writeString(water);
        
        out.writeString(computer);
        out.writeString(tank);
        out.writeString(gas);
        out.writeString(startPressure);
        out.writeString(endPressure);
        out.writeString(thermal);
        out.writeString(weight);
        
        out.writeString(notes);
        // Writes a null photo list as a count of 0, the same as an empty list, so the two cannot
        // be told apart after reading.
        if (photos == null) {
        	out.writeInt(0);
        } else {
	        out.writeInt(photos.size());
	        for (Uri photoURI : photos) {
	        	// Only the string form of each URI is stored.
	        	out.writeString(photoURI.toString());
	        }
        }
        
        out.writeString(buddy);
        
        // A null bitmap is written as length 0 with no byte array; a zero-length encoding would
        // likewise be read back as null.
        if (buddySignature == null) {
        	out.writeInt(0);
        } else {
	        // The bytes are written twice over in effect: the explicit length here, then
	        // writeByteArray, which records its own length before the data.
	        byte[] byteArrayImage = SCUBALogUtilities.bitmapToByteArray(buddySignature);
	        out.writeInt(byteArrayImage.length);
	        out.writeByteArray(byteArrayImage);
        }
        
        out.writeString(owsiDM);

        if (owsiDMSignature == null) {
        	out.writeInt(0);
        } else {
	        byte[] byteArrayImage = SCUBALogUtilities.bitmapToByteArray(owsiDMSignature);
	        out.writeInt(byteArrayImage.length);
	        out.writeByteArray(byteArrayImage);
        }
        
        out.writeString(owsiDMProNumber);
        
        // measureIn is the last field, matching the final read in the Parcel constructor.
        out.writeInt(measureIn);
    }

    /**
     * The platform looks up this static field by name to unparcel instances; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SCUBALogDiveParcel> CREATOR
            = new Parcelable.Creator<SCUBALogDiveParcel>() {
        @Override
        public SCUBALogDiveParcel createFromParcel(Parcel in) {
            return new SCUBALogDiveParcel(in);
        }

        @Override
        public SCUBALogDiveParcel[] newArray(int size) {
            // Returns an array of nulls of the requested size for the platform to fill.
            return new SCUBALogDiveParcel[size];
        }
    };

}
