/*
 * Builds DIDL-Lite XML fragments for a UPnP content listing. A plain item writes only its title, a
 * track item writes audio metadata plus one <res> per transcode entry, and a stream item writes
 * internet radio entries. The track and stream items read the outer fields context, streamer and
 * urlFactory to find transcode types, stream URLs and sizes. When urlFactory lacks a newer method,
 * each call site catches AbstractMethodError and falls back to an older method or to properties
 * stored on streamer.
 */
package com.lansalor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback, PropertyListener
{
	/**
	 * Wraps a RuntimeException so that path creation failures can be caught together with
	 * IOException, as the track staleness check does.
	 */
	public static class CreatePathException extends Exception { public CreatePathException(RuntimeException  e) { super(e); } }

	private Context context;
	private HTTPContext http;
	/**
	 * Component whose "transcodePairs" and "streamSize" properties are read through context when
	 * urlFactory cannot supply the data.
	 */
	private Component streamer;
	/**
	 * May be null; track and stream items then take the property-based or fixed-path fallbacks.
	 */
	private ServerURLFactory urlFactory;
	
	/** Plain DIDL-Lite item with a title and no resources. */
	private class ContainerItem extends Contained
	{
		public ContainerItem(String title, String id, String parentID)
		{
			super(title, id, parentID);
		}
		/**
		 * Writes a minimal object.item entry; uriPrefix and filter are ignored, and DiscItem
		 * inherits this output unchanged.
		 */
		@Override
		public void getDIDL(StringBuilder buf, String uriPrefix, String filter)
		{
			append(buf, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			append(buf, "<dc:title>", xmlEscape(title), "</dc:title>");
			append(buf, "<upnp:class>object.item</upnp:class></item>");
		}
	}

	/**
	 * Album art descriptor; the item writers use getDLNAProfile and getPictureURI to build the
	 * upnp:albumArtURI element.
	 */
	private interface PictureInfo
	{
		String getMimeType();
		int getWidth();
		int getHeight();
		void setURIPrefix(String uriPrefix);
		String getPictureURI();
		void readDataCache(DataInputStream in) throws IOException;
		boolean readData(long fileLength) throws IOException;
		void writeData(DataOutputStream out) throws IOException;
		String getDLNAProfile();
	}

	private class TrackItem extends ContainerItem
	{
		private AudioItem item;
		
		public TrackItem(AudioItem item, String id, String parentID)
		{
			super(item.getTitle(), id, parentID);
			this.item = item;
		}
		/**
		 * Write a DIDL-Lite description of this audio track into the buffer,
		 * with one resource for each transcoding entry.
		 */
		@Override
		public void getDIDL(StringBuilder buf, String uriPrefix, String filter)
		{
			// check that the file is unchanged, otherwise report it as modified or deleted
			CachedAudioItem item = this.item.getCachedItem();
			// Stays null when the path cannot be created or read, which sends the item into the
			// placeholder branch below.
			BasicFileAttributes attributes;
			try {
				attributes = Files.readAttributes(createPath(this.item.getContextDir(), item.getRelativePath()), BasicFileAttributes.class);
			} catch (IOException | CreatePathException e1) {
				attributes = null;
			}
			// The file must still be a regular file with the cached modification time in
			// milliseconds and the cached size; otherwise a placeholder without any <res> is
			// written, so clients never get links built from stale metadata.
			if (attributes == null ||
				!attributes.isRegularFile() ||
				attributes.lastModifiedTime().toMillis() != item.getLastModified() ||
				attributes.size() != item.getFileLength()) {
				append(buf, "<item id=\"", id, "\" parentID=\"", parentID,
						"\" restricted=\"1\">");
				buf.append("<dc:title>Modified or deleted item</dc:title>");
				buf.append("<upnp:class>object.item</upnp:class></item>");
				return;
			}
			append(buf, "<item id=\"", id, "\" parentID=\"", parentID,
					"\" restricted=\"1\">");
			append(buf, "<dc:title>", xmlEscape(this.item.getDisplayTitle()), "</dc:title>");
			addGenreTags(buf, this.item);
			// "dc:date" is optional
			String date = this.item.getDate();
			if (date != null) {
				append(buf, "<dc:date>", xmlEscape(date), "</dc:date>");
			}
			addAlbumTag(buf, this.item);
			addArtistRoleTags(buf, this.item);
			addArtistCreatorTags(buf, this.item);
			addAuthorRoleTags(buf, this.item);
			addPublisherTags(buf, this.item);
			addDescriptionTag(buf, this.item);
			int n = this.item.getTrackNum();
			if (n > 0) {
				append(buf, "<upnp:originalTrackNumber>", Integer.toString(n), "</upnp:originalTrackNumber>");
			}
			PictureInfo pictureInfo = item.getAlbumArtInfo();
			if (pictureInfo != null) {
				String dlnaProfile = pictureInfo.getDLNAProfile();
				buf.append("<upnp:albumArtURI");
				if (dlnaProfile != null) {
					append(buf, " dlna:profileID=\"", dlnaProfile, "\"");
				}
				append(buf, ">", uriPrefix, xmlEscape(pictureInfo.getPictureURI()), "</upnp:albumArtURI>");
			}
			MIMEType audioMIMEType = item.getAudioMimeType();
			String transcodePairs = null;
			// AbstractMethodError is thrown when the factory implementation lacks
			// getTranscodeTypes, so both branches end at the same property lookup keyed by the
			// source type code.
			if (urlFactory != null) {
				try {
					transcodePairs = urlFactory.getTranscodeTypes(audioMIMEType.typeCode());
				} catch (AbstractMethodError e) {
					// old style, fetch transcoder property from streamer 
					if (streamer != null) {
						@SuppressWarnings("unchecked")
						Map<String,String> transcodeMap = (Map<String,String>)context.getPropertyObject(
								"transcodePairs", streamer);
						if (transcodeMap != null) {
							transcodePairs = transcodeMap.get(audioMIMEType.typeCode());
						}
					}
				}
			} else {
				// old style, fetch transcoder property from streamer 
				if (streamer != null) {
					@SuppressWarnings("unchecked")
					Map<String,String> transcodeMap = (Map<String,String>)context.getPropertyObject(
							"transcodePairs", streamer);
					if (transcodeMap != null) {
						transcodePairs = transcodeMap.get(audioMIMEType.typeCode());
					}
				}
			}
			// A lone "-" gives exactly one entry that serves the original file untranscoded.
			if (transcodePairs == null) {
				transcodePairs = "-";
			}
			/* cycle through the '/' separated transcode entries and create a <res> 
			 * for each entry
			 */
			for (int start = 0; start < transcodePairs.length(); ) {
				// Entries are separated by '/'; for "wav24;176400/-" the first pass reads
				// "wav24;176400", start moves past the slash, and the second pass reads "-".
				int end = transcodePairs.indexOf('/', start);
				if (end == -1) {
					end = transcodePairs.length();
				}
				int nrBits = item.getBitsPerSample(); 
				int nrChannels = item.getChannels();
				long duration = item.getDuration();
				MIMEType mime = null;
				int sampleRate = item.getSampleRate();
				int bitRate = item.getBitRate();
				int targetSampleRate = 0;
				String targetSampleRateStr = "";
				// Parsing "wav24;176400^": the '^' is stripped, no '-' is found, and ';' at index
				// 5 splits it into code "wav24" and rate text "176400", which is stored as
				// ",176400" for the URL suffix.
				String transcodeCode = transcodePairs.substring(start, end);
				if ("-".equals(transcodeCode)) {
					transcodeCode = null;
				} else {
					// also check for possible '^' termination
					if (transcodeCode.endsWith("^")) {
						transcodeCode = transcodeCode.substring(0, transcodeCode.length()-1);
					}
					// Options after '-' are cut before ';' is looked at, so a rate written after a
					// '-' is dropped; c > 0 means a leading '-' is not treated as a separator.
					int c = transcodeCode.indexOf('-');
					if (c > 0) {
						// drop further options after '-'
						transcodeCode = transcodeCode.substring(0, c);
					}
					c = transcodeCode.indexOf(';');
					if (c > 0) {
						// transcode spec also includes samplerate after ';'
						targetSampleRateStr = transcodeCode.substring(c+1);
						transcodeCode = transcodeCode.substring(0, c);
						targetSampleRate = getSampleRateValue(targetSampleRateStr);
						targetSampleRateStr = "," + targetSampleRateStr;
					}
				}
				// Any code starting with "wav" (wav, wav16, wav24) counts as a WAV request.
				boolean transcode = transcodeCode != null && transcodeCode.startsWith("wav");
				int transcodeBitRate = 0;
				if (transcode) {
					if ("wav24".equals(transcodeCode)) {
						transcodeBitRate = 24;
					} else if ("wav16".equals(transcodeCode)) {
						transcodeBitRate = 16;
					}
				}
				String transcodeSuffix = null;
				long fileSize;
				// WAV is produced only for a nonzero duration and a compatible depth. For example,
				// wav24 on a 32-bit source fails here, matches none of the later codes, and ends
				// in the final branch as the original file.
				if (transcode && duration != 0 &&
						(transcodeBitRate == 0 || nrBits == 0 || nrBits == 1 || transcodeBitRate == nrBits
						|| (transcodeBitRate == 24 && nrBits == 16) || (transcodeBitRate == 16 && nrBits == 24))) {
					// transcode to WAV
					mime = MIMEType.WAVE;
					// A 1-bit source with no explicit rate gets a target rate of 352800.
					if (nrBits == 1) {
						if (targetSampleRate == 0) {
							targetSampleRate = 352800;
						}
					}
					// The suffix records the requested depth and rate in the URL, for example
					// "/$!transcode-24,176400.wav"; a plain "wav" on a 16-bit source gives
					// "/$!transcode.wav".
					if (transcodeBitRate == 24 && (nrBits == 16 || nrBits == 0 || nrBits == 1)) {
						nrBits = 24;
						transcodeSuffix = "/$!transcode-24" + targetSampleRateStr + ".wav";
					} else if (transcodeBitRate == 16 && (nrBits == 24 || nrBits == 0 || nrBits == 1)) {
						nrBits = 16;
						transcodeSuffix = "/$!transcode-16" + targetSampleRateStr + ".wav";
					} else if (nrBits == 0) {
						nrBits = 16;
						transcodeSuffix = "/$!transcode-16" + targetSampleRateStr + ".wav";
					} else {
						if (nrBits == 1) {
							nrBits = 32;
						}
						if (!"".equals(targetSampleRateStr)) {
							transcodeSuffix = "/$!transcode-" + targetSampleRateStr + ".wav";
						} else {
							transcodeSuffix = "/$!transcode.wav";
						}
					}
					if (targetSampleRate != 0) {
						// Duration is a frame count here: 44 header bytes plus frames times
						// channels times bytes per sample, scaled by target/source rate. For
						// 441000 frames, 2 channels, 16 bits at 44100 resampled to 88200: 44 +
						// 3,528,000 bytes.
						fileSize = 44+(duration * nrChannels * nrBits * targetSampleRate/(8*sampleRate));
						sampleRate = targetSampleRate;
						bitRate = sampleRate * nrChannels * nrBits;
					} else {
						fileSize = 44 + (duration * nrChannels * nrBits / 8);
						bitRate = sampleRate * nrChannels * nrBits;
					}
				} else if ("dopwav".equals(transcodeCode)) {
					// transcode to 24bit DSD over PCM wav file
					mime = MIMEType.DOPWAV;
					nrBits = 24;	// DSD over PCM wave format
					transcodeSuffix = "/$!transcode-dop.wav";
					// Frames are packed 16 to one output frame, rounded up. For example, 2822400
					// frames at 2822400 Hz stereo give 176400 frames at 176400 Hz and a size of 44
					// + 1,058,400.
					long dpsDuration = (duration-1) / 16 + 1;
					sampleRate = sampleRate / 16;
					bitRate = sampleRate * nrChannels * nrBits;
					fileSize = 44 + (dpsDuration * nrChannels * nrBits / 8);
				} else if("L16".equals(transcodeCode)) {
					mime = MIMEType.L16;
					if (nrBits == 1) {
						if (targetSampleRate == 0) {
							targetSampleRate = 352800;
						}
					}
					nrBits = 16;
					if (!"".equals(targetSampleRateStr)) {
						transcodeSuffix = "/$!transcode-" + targetSampleRateStr + ".L16";
					} else {
						transcodeSuffix = "/$!transcode.L16";
					}
					if (targetSampleRate != 0) {
						// Raw L16 output has no WAV header, so no 44 bytes are added.
						fileSize = duration*nrChannels*nrBits*targetSampleRate/(8*sampleRate);
						sampleRate = targetSampleRate;
						bitRate = sampleRate * nrChannels * nrBits;
					} else {
						fileSize = duration * nrChannels * nrBits / 8;
						bitRate = sampleRate * nrChannels * nrBits;
					}
				} else if("L24".equals(transcodeCode)) {
					mime = MIMEType.L24;
					if (nrBits == 1) {
						if (targetSampleRate == 0) {
							targetSampleRate = 352800;
						}
					}
					nrBits = 24;
					if (!"".equals(targetSampleRateStr)) {
						transcodeSuffix = "/$!transcode-" + targetSampleRateStr + ".L24";
					} else {
						transcodeSuffix = "/$!transcode.L24";
					}
					if (targetSampleRate != 0) {
						fileSize = duration*nrChannels*nrBits*targetSampleRate/(8*sampleRate);
						sampleRate = targetSampleRate;
						bitRate = sampleRate * nrChannels * nrBits;
					} else {
						fileSize = duration * nrChannels * nrBits / 8;
						bitRate = sampleRate * nrChannels * nrBits;
					}
				} else {
					// Covers the "-" entry and any code not matched above: the original type and
					// stored file length are used.
					mime = item.getAudioMimeType();
					fileSize = item.getFileLength();
				}
				// The duration attribute comes from the millisecond value, while the size
				// calculations use the frame count.
				append(buf, "<res duration=\"", getResDuration(item.durationMillis()));
				append(buf, "\" size=\"", Long.toString(fileSize));
				if (nrBits != 0) {
					append(buf, "\" bitsPerSample=\"", Integer.toString(nrBits));
				}
				if (bitRate != 0) {
					// The attribute is in bytes per second, for example 1,411,200 bits/s is
					// written as 176400.
					append(buf, "\" bitrate=\"", Integer.toString(bitRate/8));
				}
				append(buf, "\" sampleFrequency=\"", Integer.toString(sampleRate));
				append(buf, "\" nrAudioChannels=\"", Integer.toString(nrChannels));
				String profileInfo = getDLNAInfo(mime, nrChannels, bitRate);
				if (profileInfo == null) {
					profileInfo = "*";
				}
				String protocol;
				// L16 and L24 carry rate and channel parameters in the protocolInfo type, as raw
				// PCM has no header to describe them.
				if (mime == MIMEType.L16 || mime == MIMEType.L24) {
					protocol = mime.value() + ";rate=" + sampleRate + ";channels=" + nrChannels;	
				} else {
					protocol = mime.value();
				}
				append(buf, "\" protocolInfo=\"http-get:*:", protocol, ":", profileInfo, "\">");
				// The resource URL is uriPrefix, then the context dir prefix, then the encoded
				// relative path, then any transcode suffix.
				append(buf, uriPrefix, this.item.getContextDirPrefix(), HTTPContext.urlEncodePath(item.getRelativePath(), '*'));
				if (transcodeSuffix != null) {
					buf.append(transcodeSuffix);			// appended transcode parameters
				}
				buf.append("</res>");
				start = end + 1;
			}
			// The class element closes the item once, after all <res> entries.
			buf.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
		}
		private void appendResourceInfo(CachedAudioItem item, MIMEType mime, String channelsStr, StringBuilder buf, String transcodeInfo)
		{
		}
		@Override
		public Item getSortableItem() { return item; }
	}
	
	private class DiscItem extends ContainerItem
	{
		private CompleteAlbum disc;
		
		public DiscItem(CompleteAlbum disc, String id, String parentID)
		{
			// An AlbumSet is titled "[no disc]" rather than by its own title.
			super(disc instanceof AlbumSet? "[no disc]" : disc.getTitle(), id, parentID);
			this.disc = disc;
		}
	}
	
	/** Item that represents an internet radio stream. */
	private class StreamItem extends ContainerItem
	{
		private AudioStream stream;
		
		public StreamItem(AudioStream stream, String id, String parentID)
		{
			super(stream.getTitle(), id, parentID);
			this.stream = stream;
		}
		@Override
		public void getDIDL(StringBuilder buf, String uriPrefix, String filter)
		{
			append(buf, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			append(buf, "<dc:title>", xmlEscape(title), "</dc:title>");
			PictureInfo pictureInfo = stream.getAlbumArtInfo();
			if (pictureInfo != null) {
				String dlnaProfile = pictureInfo.getDLNAProfile();
				buf.append("<upnp:albumArtURI");
				if (dlnaProfile != null) {
					append(buf, " dlna:profileID=\"", dlnaProfile, "\"");
				}
				append(buf, ">", uriPrefix, xmlEscape(pictureInfo.getPictureURI()), "</upnp:albumArtURI>");
			}
			int duration = stream.getDuration();
			// The duration attribute is written only for positive durations.
			String durationAttr = duration > 0 ? " duration=\"" + durationHMS(duration) + "\"" : "";
			String streamType = stream.getStreamType();
			String streamURL = stream.getStreamURL();
			// The scheme is the text before "://", and substring(c + 2) keeps the last '/' of that
			// separator, so the remainder starts with a single '/'.
			int c = streamURL.indexOf("://");
			String scheme = streamURL.substring(0, c);
			String sizeAttr = "";
			// A stream with no stream ID and a plain http scheme is listed with its own URL
			// instead of a server URL.
			if (stream.getStreamID() == null && "http".equals(scheme)) {
				// plain http stream, served directly
				String mimeData;
				String dlnaInfo;
				if (streamType != null) {
					MIMEType mime = getAudioMIMEType(streamType);
					mimeData = getMimeData(mime, stream, null);
					String profileName = getDLNAProfileName(mime, stream.getChannelsInt(), 576000);
					dlnaInfo = profileName != null ? "DLNA.ORG_PN=" + profileName + ";DLNA.ORG_FLAGS=01700000000000000000000000000000" : "*";
				} else {
					mimeData = "*";
					dlnaInfo = "*";
				}
				append(buf, "<res", durationAttr, " protocolInfo=\"http-get:*:", mimeData, ":", dlnaInfo, "\">", xmlEscape(streamURL),
						"</res>");
			} else if (urlFactory != null) {
				// The two lists are filled in parallel, so urls[i] pairs with mimeTypes[i] in the
				// loop below.
				ArrayList urls = new ArrayList();
				ArrayList mimeTypes = new ArrayList();
				// Falls back from getStreamInfo to createStreamURL to createURL. Older factories
				// give one URL, and its MIME type comes from getStreamMIMEType or from getMIMEType
				// mapped to one of four known types, otherwise null.
				try {
					urlFactory.getStreamInfo(uriPrefix, stream.getStreamID(), scheme, streamURL.substring(c + 2),
							streamType, urls, mimeTypes);
				} catch (AbstractMethodError e) {
					// older url factories, fall back to a single stream url
					String url;
					try {
						url = urlFactory.createStreamURL(uriPrefix, stream.getStreamID(), scheme,
								streamURL.substring(c + 2), streamType);
					} catch (AbstractMethodError e1) {
						url = urlFactory.createURL(uriPrefix, stream.getStreamID(), scheme,
								streamURL.substring(c + 2));
					}
					urls.add(url);
					MIMEType streamMIMEType;
					try {
						streamMIMEType = urlFactory.getStreamMIMEType(scheme, streamType);
					} catch (AbstractMethodError e1) {
						String mimeType;
						try {
							mimeType = urlFactory.getMIMEType(scheme);
						} catch (AbstractMethodError e2) {
							mimeType = "*";
						}
						if (MIMEType.WAVE.value().equals(mimeType)) {
							streamMIMEType = MIMEType.WAVE;
						} else if (MIMEType.L16.value().equals(mimeType)) {
							streamMIMEType = MIMEType.L16;
						} else if (MIMEType.L24.value().equals(mimeType)) {
							streamMIMEType = MIMEType.L24;
						} else if (MIMEType.MPEG.value().equals(mimeType)) {
							streamMIMEType = MIMEType.MPEG;
						} else {
							streamMIMEType = null;
						}
					}
					mimeTypes.add(streamMIMEType);
				}
				// A non-empty streamSize property from streamer sets the size attribute; otherwise
				// a duration of exactly 36000 gets a fixed size value.
				String streamSize = context.getProperty("streamSize", streamer);
				if (streamSize != null && !"".equals(streamSize)) {
					sizeAttr = " size=\"" + streamSize + "\"";
				} else if (duration == 36000) {
					sizeAttr = " size=\"500000000\"";
				}
				for (int i = 0; i < urls.size(); i++) {
					String url = (String) urls.get(i);
					// A null URL from the factory falls back to the stream's own URL.
					if (url == null) {
						url = streamURL;
					}
					String profileName = getDLNAProfileName((MIMEType) mimeTypes.get(i), stream.getChannelsInt(), 576000);
					String dlnaInfo = profileName != null ? "DLNA.ORG_PN=" + profileName + ";DLNA.ORG_FLAGS=01700000000000000000000000000000"
							: "*";
					// A rate parsed from the URL overrides the stream's own rate in the L16/L24
					// type parameters.
					String transcodeSampleRate = getTranscodeSampleRate(url);
					append(buf, "<res", durationAttr, sizeAttr, " protocolInfo=\"http-get:*:",
							getMimeData((MIMEType) mimeTypes.get(i), stream, transcodeSampleRate), ":", dlnaInfo, "\">", xmlEscape(url),
							"</res>");
				}
			} else {
				append(buf, "<res", durationAttr, " protocolInfo=\"http-get:*:*:*\">");
				append(buf, uriPrefix, "minimstreamer/*/", scheme,
						HTTPContext.urlEncodePath(streamURL.substring(c + 2), '*'), "</res>");
			}
			// Only a duration of -1 with no size attribute is classed as a broadcast; all other
			// streams are listed as music tracks.
			if (duration == -1 && "".equals(sizeAttr)) {
				buf.append("<upnp:class>object.item.audioItem.audioBroadcast</upnp:class></item>");
			} else {
				buf.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
			}
		}
		
		/** Returns the sample rate following ',' in a "$!transcode-" url, or null if there is none. */
		private String getTranscodeSampleRate(String url)
		{
			// For a URL ending "$!transcode-24,176400.wav", the search starts 12 characters after
			// the marker (just past "$!transcode-"), finds the comma, and reads up to the next '-'
			// or else the next '.', giving "176400". A marker at index 0 is not matched, and a
			// parsed value of 0 returns null.
			String rate = "";
			int c = url.indexOf("$!transcode-");
			if (c > 0) {
				int comma = url.indexOf(',', c + 12);
				if (comma > 0) {
					int dash = url.indexOf('-', comma + 1);
					if (dash > 0) {
						rate = url.substring(comma + 1, dash);
					} else {
						int dot = url.indexOf('.', comma + 1);
						if (dot > 0) {
							rate = url.substring(comma + 1, dot);
						}
					}
				}
			}
			int sampleRateValue = getSampleRateValue(rate);
			return sampleRateValue != 0 ? Integer.toString(sampleRateValue) : null;
		}
		
		private String getMimeData(MIMEType mime, AudioStream stream, String sampleRate)
		{
			// A null MIME type is written as "*". L16/L24 add the given rate, or the stream's own
			// rate, plus the channel count.
			String mimeData = mime != null ? mime.value() : "*";
			if (mime == MIMEType.L16 || mime == MIMEType.L24) {
				String rate = sampleRate != null ? sampleRate : stream.getSampleRate();
				mimeData = mimeData + ";rate=" + rate + ";channels=" + stream.getChannels();
			}
			return mimeData;
		}
	}
}
