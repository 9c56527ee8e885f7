/*
 * Writes a fixed tracking configuration XML named metaio_markerless_tracker.xml into a given
 * directory and returns its absolute path, or "" if any step throws. Only two values vary: the
 * reference image file name and the COS name; every other tag value is constant. The file declares
 * one feature-based sensor with one reference patch, and one connection that feeds that sensor
 * through a smoothing fuser with zero translation and identity rotation offsets.
 */
package com.cydarix.angels_sk.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MetaioImageTrackerCreator
{
	/**
	 * img_filename and cos_id are written verbatim as element text; callers must treat an empty
	 * return value as failure.
	 */
	public static String createImageTrackingXMLFile(String xml_filepath,String img_filename,String cos_id)
	{
		String s = "";
		FileOutputStream f = null;
		try
		{
			// An existing file with this name is overwritten, since FileOutputStream truncates it.
			File ff = new File(xml_filepath+"/"+"metaio_markerless_tracker.xml");
			f = new FileOutputStream(ff);
			BufferedWriter buf = new BufferedWriter( new OutputStreamWriter(f) );
		

			buf.write("<?xml version=\"1.0\"?>");
			buf.newLine();
			buf.write("<TrackingData>");
			buf.newLine();
			buf.write("\t<Sensors>");
			buf.newLine();
			buf.write("\t\t<Sensor Type=\"FeatureBasedSensorSource\" Subtype=\"Fast\">");
			buf.newLine();
			// FeatureTracking1 is referred to again in the SensorSource section below, so both
			// must change together.
			buf.write("\t\t\t<SensorID>FeatureTracking1</SensorID>");
			buf.newLine();
			buf.write("\t\t\t<Parameters>");
			buf.newLine();
			buf.write("\t\t\t\t<FeatureDescriptorAlignment>regular</FeatureDescriptorAlignment>");
			buf.newLine();
			// Up to 5 objects are looked for per frame, but only 1 is tracked at a time.
			buf.write("\t\t\t\t<MaxObjectsToDetectPerFrame>5</MaxObjectsToDetectPerFrame>");
			buf.newLine();
			buf.write("\t\t\t\t<MaxObjectsToTrackInParallel>1</MaxObjectsToTrackInParallel>");
			buf.newLine();
			buf.write("\t\t\t\t<SimilarityThreshold>0.7</SimilarityThreshold>");
			buf.newLine();
			buf.write("\t\t\t</Parameters>");
			buf.newLine();
			buf.write("\t\t\t<SensorCOS>");
			buf.newLine();
			// Patch1 must match the SensorCosID in the SensorSource section below.
			buf.write("\t\t\t\t<SensorCosID>Patch1</SensorCosID>");
			buf.newLine();
			buf.write("\t\t\t\t<Parameters>");
			buf.newLine();
			// The reference image is the only per-call value in the sensor section.
			buf.write("\t\t\t\t\t<ReferenceImage>"+img_filename+"</ReferenceImage>");
			buf.newLine();
			buf.write("\t\t\t\t\t<SimilarityThreshold>0.7</SimilarityThreshold>");
			buf.newLine();
			buf.write("\t\t\t\t</Parameters>");
			buf.newLine();
			buf.write("\t\t\t</SensorCOS>");
			buf.newLine();
			buf.write("\t\t</Sensor>");
			buf.newLine();
			buf.write("\t</Sensors>");
			buf.newLine();
			buf.write("\t<Connections>");
			buf.newLine();
			buf.write("\t\t<COS>");
			buf.newLine();
			// cos_id names the coordinate system that this connection exposes.
			buf.write("\t\t\t<Name>"+cos_id+"</Name>");
			buf.newLine();
			buf.write("\t\t\t<Fuser Type=\"SmoothingFuser\">");
			buf.newLine();
			buf.write("\t\t\t\t<Parameters>");
			buf.newLine();
			// The fuser keeps the last pose for 2 frames; the alpha and gamma values set smoothing
			// of translation (0.8) and rotation (0.5).
			buf.write("\t\t\t\t\t<KeepPoseForNumberOfFrames>2</KeepPoseForNumberOfFrames>");
			buf.newLine();
			buf.write("\t\t\t\t\t<GravityAssistance></GravityAssistance>");
			buf.newLine();
			buf.write("\t\t\t\t\t<AlphaTranslation>0.8</AlphaTranslation>");
			buf.newLine();
			buf.write("\t\t\t\t\t<GammaTranslation>0.8</GammaTranslation>");
			buf.newLine();
			buf.write("\t\t\t\t\t<AlphaRotation>0.5</AlphaRotation>");
			buf.newLine();
			buf.write("\t\t\t\t\t<GammaRotation>0.5</GammaRotation>");
			buf.newLine();
			buf.write("\t\t\t\t\t<ContinueLostTrackingWithOrientationSensor>false</ContinueLostTrackingWithOrientationSensor>");
			buf.newLine();
			buf.write("\t\t\t\t</Parameters>");
			buf.newLine();
			buf.write("\t\t\t</Fuser>");
			buf.newLine();
			buf.write("\t\t\t<SensorSource>");
			buf.newLine();
			buf.write("\t\t\t\t<SensorID>FeatureTracking1</SensorID>");
			buf.newLine();
			buf.write("\t\t\t\t<SensorCosID>Patch1</SensorCosID>");
			buf.newLine();
			buf.write("\t\t\t\t<HandEyeCalibration>");
			buf.newLine();
			buf.write("\t\t\t\t\t<TranslationOffset>");
			buf.newLine();
			// Zero translation and the quaternion (0,0,0,1) give identity hand-eye and COS
			// offsets.
			buf.write("\t\t\t\t\t\t<X>0</X>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Y>0</Y>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Z>0</Z>");
			buf.newLine();
			buf.write("\t\t\t\t\t</TranslationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t<RotationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<X>0</X>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Y>0</Y>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Z>0</Z>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<W>1</W>");
			buf.newLine();
			buf.write("\t\t\t\t\t</RotationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t</HandEyeCalibration>");
			buf.newLine();
			buf.write("\t\t\t\t<COSOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t<TranslationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<X>0</X>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Y>0</Y>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Z>0</Z>");
			buf.newLine();
			buf.write("\t\t\t\t\t</TranslationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t<RotationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<X>0</X>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Y>0</Y>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<Z>0</Z>");
			buf.newLine();
			buf.write("\t\t\t\t\t\t<W>1</W>");
			buf.newLine();
			buf.write("\t\t\t\t\t</RotationOffset>");
			buf.newLine();
			buf.write("\t\t\t\t</COSOffset>");
			buf.newLine();
			buf.write("\t\t\t</SensorSource>");
			buf.newLine();
			buf.write("\t\t</COS>");
			buf.newLine();
			buf.write("\t</Connections>");
			buf.newLine();
			buf.write("</TrackingData>");
			buf.newLine();
			// Closing flushes the buffered text; the path is set only after this succeeds, so a
			// failed write returns "".
			buf.close();

			s = ff.getAbsolutePath();
		}
		catch(Exception e)
		{
			// On failure only the underlying stream is closed, and a partly written file may stay
			// on disk.
			if (f != null) try { f.close(); } catch (IOException e1) { }
		}
		return s;
	}
}
