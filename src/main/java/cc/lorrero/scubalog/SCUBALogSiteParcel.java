/*
 * Carries one site's fields between activities as a Parcelable. writeToParcel writes every field
 * in a fixed order, and the Parcel constructor reads them back in exactly that order, so any field
 * added or moved must change both. Photos are written as a count followed by one URI string each.
 * CREATOR is the entry point Android uses to rebuild instances from a Parcel.
 */
package cc.lorrero.scubalog;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Vector;

//===================================================
//
// Snapshot of everything in site database for passing around
//
//===================================================

public class SCUBALogSiteParcel implements Parcelable
{
	public int siteNumber;
	public String name;
	public String location;
	public double latitude, longitude;
	public String diveShop;
	public String boatShore;
	public String type;
	public String minDepth;
	public String maxDepth;
	public String avgDepth;
	public String visibility;
	public String temperature;
	public String water;
	public String notes;
	public Vector<Uri> photos;
	public int measureIn;
	
	//===================================================

	public SCUBALogSiteParcel()
	{
		siteNumber = 0;
		name = null;
		location = null;
		// 91 and 181 lie outside the ±90 and ±180 degree ranges, so a fresh parcel never holds a
		// real position.
		latitude = 91.0;
		longitude = 181.0;
		// The dive shop, boat or shore choice, and measure start from the global defaults; the
		// other text fields start null.
		diveShop = SCUBALogGlobals.defaultDiveShop;
		boatShore = SCUBALogGlobals.defaultBoatShore;
		type = null;
		minDepth = null;
		maxDepth = null;
		avgDepth = null;
		visibility = null;
		temperature = null;
		water = null;
		notes = null;
		photos = null;
		measureIn = SCUBALogGlobals.defaultMeasure;
	}
	
	//===================================================

	public SCUBALogSiteParcel(int siteNumberIn, String nameIn, String locationIn,
						      double latitudeIn, double longitudeIn, 
						      String diveShopIn, String boatShoreIn, String typeIn,
						      String minDepthIn, String maxDepthIn, String avgDepthIn,
						      String visibilityIn, String temperatureIn, String waterIn, 
						      String notesIn,
						      Vector<Uri> photosIn, int measureInIn)
	{
		siteNumber = siteNumberIn;
		name = nameIn;
		location = locationIn;
		latitude = latitudeIn;
		longitude = longitudeIn;
		diveShop = diveShopIn;
		boatShore = boatShoreIn;
		type = typeIn;
		minDepth = minDepthIn;
		maxDepth = maxDepthIn;
		avgDepth = avgDepthIn;
		visibility = visibilityIn;
		temperature = temperatureIn;
		water = waterIn;
		notes = notesIn;		
		// Stores the caller's vector itself, so later changes to it are seen through this parcel.
		photos = photosIn;
		measureIn = measureInIn;
	}

	//===================================================
	
	public SCUBALogSiteParcel(Parcel copyFrom)
	{
		// Must read in the exact order that writeToParcel writes; a mismatch shifts every later
		// field.
		siteNumber = copyFrom.readInt();
		name = copyFrom.readString();
		location = copyFrom.readString();
		latitude = copyFrom.readDouble();
		longitude = copyFrom.readDouble();
		diveShop = copyFrom.readString();
		boatShore = copyFrom.readString();
		type = copyFrom.readString();
		minDepth = copyFrom.readString();
		maxDepth = copyFrom.readString();
		avgDepth = copyFrom.readString();
		visibility = copyFrom.readString();
		temperature = copyFrom.readString();
		water = copyFrom.readString();
		notes = copyFrom.readString();
		// Always non-null after unparcelling: a null photos field is written as count 0 and comes
		// back as an empty vector.
		photos = new Vector<Uri>();
		int numberOfPhotos = copyFrom.readInt();
		for(int i = 0; i < numberOfPhotos; i++)
		{
			photos.add(Uri.parse(copyFrom.readString()));
		}
		measureIn = copyFrom.readInt();
	}
	
	//===================================================
	
	public int describeContents()
	{
		// We don't have any special or weird "contents"
		return 0;
	}
	
	//===================================================
	
	public void writeToParcel(Parcel toParcel, int flags)
	{		
		toParcel.writeInt(siteNumber);
		toParcel.writeString(name);
		toParcel.writeString(location);
		toParcel.writeDouble(latitude);
		toParcel.writeDouble(longitude);
		toParcel.writeString(diveShop);
		toParcel.writeString(boatShore);
		toParcel.writeString(type);
		toParcel.writeString(minDepth);
		toParcel.writeString(maxDepth);
		toParcel.writeString(avgDepth);
		toParcel.writeString(visibility);
		toParcel.writeString(temperature);
		toParcel.writeString(water);
		toParcel.writeString(notes);
		// A null vector is written as a count of 0, so the reader needs no null marker.
		if(photos == null)
		{
			toParcel.writeInt(0);
		}
		else
		{
			toParcel.writeInt(photos.size());
			for(Iterator<Uri> i = photos.iterator(); i.hasNext(); )
			{
				Uri photoURI = i.next();
				// Each Uri travels as its string form and is rebuilt with Uri.parse on the reading
				// side.
				toParcel.writeString(photoURI.toString());
			}			
		}
		toParcel.writeInt(measureIn);
	}
	
	//===================================================

	public static final Parcelable.Creator<SCUBALogSiteParcel> CREATOR =
	    new Parcelable.Creator<SCUBALogSiteParcel>()
	    {
	        public SCUBALogSiteParcel createFromParcel(Parcel in)
	        {
	            // Delegates to the Parcel constructor; newArray only allocates an array of empty
	            // slots.
	            return new SCUBALogSiteParcel(in);
	        }

	        public SCUBALogSiteParcel[] newArray(int size)
	        {
	            return new SCUBALogSiteParcel[size];
	        }
	};
	
	//===================================================
}
