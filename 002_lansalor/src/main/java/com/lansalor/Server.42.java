package com.lansalor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;

public class Server implements Component, PropertyCallback, PropertyListener {

	private Log log;
	private Context context;
	private HTTPContext http;
	private CachedItem cachedItem;
	private Component streamer;
	private ServerURLFactory urlFactory;
	private ServerResourceBundle serverBundle;

	/**
	 * Wraps the RuntimeException thrown while building a path so callers can catch it alongside
	 * IOException.
	 */
	public static class CreatePathException extends Exception {

		public CreatePathException(RuntimeException e) {
			super(e);
		}

	}

	private class ContainerItem extends Contained {

		public ContainerItem(String title, String id, String parentID) {
			super(title, id, parentID);
		}

		@Override
		public void getDIDL(StringBuilder builder, String urlPrefix, String albumArtURI) {
			Server.append(builder, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			Server.append(builder, "<dc:title>", Server.this.xmlEscape(title), "</dc:title>");
			Server.append(builder, "<upnp:class>object.item</upnp:class></item>");
		}

	}

	private class TrackItem extends ContainerItem {

		private AudioItem item;

		public TrackItem(AudioItem item, String id, String parentID) {
			super(item.getTitle(), id, parentID);
			this.item = item;
		}

		@Override
		public void getDIDL(StringBuilder builder, String urlPrefix, String albumArtURI) {
			CachedAudioItem cachedItem = item.getCachedItem();
			Path path = null;
			BasicFileAttributes attributes;
			// Any failure to build the path or read attributes makes the item count as modified or
			// deleted.
			try {
				path = Server.this.createPath(item.getContextDir(), cachedItem.getRelativePath());
				attributes = Files.readAttributes(path, BasicFileAttributes.class);
			} catch (IOException | CreatePathException e) {
				attributes = null;
			}
			// A stale entry is one whose modified time or length differs from the cache.
			if (attributes == null || !attributes.isRegularFile()
					|| attributes.lastModifiedTime().toMillis() != cachedItem.getLastModified()
					|| attributes.size() != cachedItem.getFileLength()) {
				// The path is null when createPath threw, so the folder name is treated as empty
				// and the placeholder is emitted.
				Path parentDir = path != null ? path.getParent() : null;
				Path parentName = parentDir != null ? parentDir.getFileName() : null;
				// changed files are still listed normally when their folder name starts with "rec"
				if (!(parentName != null ? parentName.toString() : "").toLowerCase().startsWith("rec")) {
					Server.append(builder, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
					builder.append("<dc:title>Modified or deleted item</dc:title>");
					builder.append("<upnp:class>object.item</upnp:class></item>");
					return;
				}
			}
			Server.append(builder, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			Server.append(builder, "<dc:title>", Server.this.xmlEscape(item.getDisplayTitle()), "</dc:title>");
			Server.this.addGenreTags(builder, item);
			String date = item.getDate();
			if (date != null) {
				Server.append(builder, "<dc:date>", Server.this.xmlEscape(date), "</dc:date>");
			}
			Server.this.addAlbumTag(builder, item);
			Server.this.addArtistRoleTags(builder, item);
			Server.this.addArtistCreatorTags(builder, item);
			Server.this.addAuthorRoleTags(builder, item);
			Server.this.addPublisherTags(builder, item);
			Server.this.addDescriptionTag(builder, item);
			int trackNum = item.getTrackNum();
			if (trackNum > 0) {
				Server.append(builder, "<upnp:originalTrackNumber>", Integer.toString(trackNum),
						"</upnp:originalTrackNumber>");
			}
			Server.this.addAlbumArtURITag(builder, cachedItem, urlPrefix);
			MIMEType audioMimeType = cachedItem.getAudioMimeType();
			String transcodeTargets = null;
			if (Server.this.urlFactory != null) {
				transcodeTargets = Server.this.urlFactory.getTranscodeTargets(audioMimeType.typeCode(),
						cachedItem.getBitsPerSample(), cachedItem.getSampleRate(), cachedItem.getBitRate());
			}
			// A null result lists only the original file.
			if (transcodeTargets == null) {
				transcodeTargets = "-";
			}
			// one <res> element per '/'-separated transcode target; "-" is the original file
			int end;
			// An empty target list emits no <res>. An empty segment (from a leading or doubled
			// '/') matches no format, so it lists the original file.
			for (int start = 0; start < transcodeTargets.length(); start = end + 1) {
				end = transcodeTargets.indexOf('/', start);
				if (end == -1) {
					end = transcodeTargets.length();
				}
				// These values are re-read for every target because the branches below overwrite
				// them.
				int bitsPerSample = cachedItem.getBitsPerSample();
				int channels = cachedItem.getChannels();
				long duration = cachedItem.getDuration();
				int sampleRate = cachedItem.getSampleRate();
				int bitRate = cachedItem.getBitRate();
				String target = transcodeTargets.substring(start, end);
				String rateSuffix = "";
				int targetRate = 0;
				if ("-".equals(target)) {
					target = null;
				} else {
					// The target syntax is format[;rate][-…][^]. For example, "wav24;96000^"
					// becomes format "wav24", rateText "96000" and rateSuffix ",96000".
					if (target.endsWith("^")) {
						target = target.substring(0, target.length() - 1);
					}
					int dashIndex = target.indexOf('-');
					if (dashIndex > 0) {
						target = target.substring(0, dashIndex);
					}
					int semicolonIndex = target.indexOf(';');
					if (semicolonIndex > 0) {
						String rateText = target.substring(semicolonIndex + 1);
						target = target.substring(0, semicolonIndex);
						targetRate = Server.getSampleRateValue(rateText);
						rateSuffix = "," + rateText;
					}
				}
				boolean wav;
				int wavBits;
				if (target != null && target.startsWith("wav")) {
					wav = true;
					if ("wav32".equals(target)) {
						wavBits = 32;
					} else if ("wav24".equals(target)) {
						wavBits = 24;
					} else if ("wav16".equals(target)) {
						wavBits = 16;
					} else {
						wavBits = 0;
					}
				} else {
					wav = false;
					wavBits = 0;
				}
				MIMEType type;
				String transcodeSuffix;
				long size;
				// A wav target is used only when the duration is known and the source depth is
				// unknown (0), 1-bit, equal to the target, or one of 16/24/32. Any other case,
				// including duration 0, falls through to the later branches.
				if (wav && duration != 0L && (wavBits == 0 || bitsPerSample == 0 || bitsPerSample == 1
						|| wavBits == bitsPerSample || wavBits == 32 && (bitsPerSample == 16 || bitsPerSample == 24)
						|| wavBits == 24 && (bitsPerSample == 16 || bitsPerSample == 32)
						|| wavBits == 16 && (bitsPerSample == 24 || bitsPerSample == 32))) {
					type = MIMEType.WAVE;
					// With no explicit rate, a 1-bit source defaults to 352800 as the output rate.
					if (bitsPerSample == 1 && targetRate == 0) {
						targetRate = 352800;
					}
					if (wavBits == 32
							&& (bitsPerSample == 24 || bitsPerSample == 16 || bitsPerSample == 0 || bitsPerSample == 1)) {
						bitsPerSample = 32;
						transcodeSuffix = "/$!transcode-32" + rateSuffix + ".wav";
					} else if (wavBits == 24
							&& (bitsPerSample == 16 || bitsPerSample == 32 || bitsPerSample == 0 || bitsPerSample == 1)) {
						bitsPerSample = 24;
						transcodeSuffix = "/$!transcode-24" + rateSuffix + ".wav";
					} else if (wavBits == 16
							&& (bitsPerSample == 24 || bitsPerSample == 32 || bitsPerSample == 0 || bitsPerSample == 1)) {
						bitsPerSample = 16;
						transcodeSuffix = "/$!transcode-16" + rateSuffix + ".wav";
					} else if (bitsPerSample == 0) {
						bitsPerSample = 16;
						transcodeSuffix = "/$!transcode-16" + rateSuffix + ".wav";
					} else {
						if (bitsPerSample == 1) {
							bitsPerSample = 32;
						}
						if (!"".equals(rateSuffix)) {
							transcodeSuffix = "/$!transcode-" + rateSuffix + ".wav";
						} else {
							transcodeSuffix = "/$!transcode.wav";
						}
					}
					if (targetRate != 0) {
						// Multiplies before dividing so the rate scaling keeps its precision, and
						// the 44 covers the WAV header. For example, 441000 × 2 ch × 24 bits ×
						// 96000 / (8 × 44100) + 44 = 5,760,044.
						size = 44L + duration * channels * bitsPerSample * targetRate / (8 * sampleRate);
						sampleRate = targetRate;
					} else {
						size = 44L + duration * channels * bitsPerSample / 8L;
					}
					// This is in bits per second, and the attribute below divides by 8. For
					// example, 352800 × 2 × 32 = 22,579,200.
					bitRate = sampleRate * channels * bitsPerSample;
				} else if ("dopwav".equals(target)) {
					type = MIMEType.DOPWAV;
					bitsPerSample = 24;
					transcodeSuffix = "/$!transcode-dop.wav";
					// Rounds up when dividing by 16, since each 24-bit DoP frame carries 16
					// one-bit samples per channel. For example, duration 17 gives 2 frames, and a
					// sampleRate of 2822400 becomes 176400.
					long frames = (duration - 1L) / 16L + 1L;
					sampleRate /= 16;
					bitRate = sampleRate * channels * bitsPerSample;
					size = 44L + frames * channels * bitsPerSample / 8L;
				} else if ("L16".equals(target)) {
					type = MIMEType.L16;
					if (bitsPerSample == 1 && targetRate == 0) {
						targetRate = 352800;
					}
					bitsPerSample = 16;
					if (!"".equals(rateSuffix)) {
						transcodeSuffix = "/$!transcode-" + rateSuffix + ".L16";
					} else {
						transcodeSuffix = "/$!transcode.L16";
					}
					if (targetRate != 0) {
						size = duration * channels * bitsPerSample * targetRate / (8 * sampleRate);
						sampleRate = targetRate;
					} else {
						size = duration * channels * bitsPerSample / 8L;
					}
					bitRate = sampleRate * channels * bitsPerSample;
				} else if ("L24".equals(target)) {
					type = MIMEType.L24;
					if (bitsPerSample == 1 && targetRate == 0) {
						targetRate = 352800;
					}
					bitsPerSample = 24;
					if (!"".equals(rateSuffix)) {
						transcodeSuffix = "/$!transcode-" + rateSuffix + ".L24";
					} else {
						transcodeSuffix = "/$!transcode.L24";
					}
					if (targetRate != 0) {
						size = duration * channels * bitsPerSample * targetRate / (8 * sampleRate);
						sampleRate = targetRate;
					} else {
						size = duration * channels * bitsPerSample / 8L;
					}
					bitRate = sampleRate * channels * bitsPerSample;
				} else {
					type = cachedItem.getAudioMimeType();
					transcodeSuffix = null;
					size = cachedItem.getFileLength();
				}
				// The duration always comes from the source item, whatever the target.
				Server.append(builder, "<res duration=\"", Server.getResDuration(cachedItem.durationMillis()));
				Server.append(builder, "\" size=\"", Long.toString(size));
				// A zero value leaves the attribute out.
				if (bitsPerSample != 0) {
					Server.append(builder, "\" bitsPerSample=\"", Integer.toString(bitsPerSample));
				}
				if (bitRate != 0) {
					Server.append(builder, "\" bitrate=\"", Integer.toString(bitRate / 8));
				}
				Server.append(builder, "\" sampleFrequency=\"", Integer.toString(sampleRate));
				Server.append(builder, "\" nrAudioChannels=\"", Integer.toString(channels));
				String dlnaInfo = Server.this.getDLNAInfo(type, channels, bitRate);
				String dlnaData = dlnaInfo != null ? dlnaInfo : "*";
				String mimeTypeValue;
				// The L16/L24 MIME types carry rate and channel parameters.
				if (type != MIMEType.L16 && type != MIMEType.L24) {
					mimeTypeValue = Server.this.getMimeTypeValue(type);
				} else {
					mimeTypeValue = Server.this.getMimeTypeValue(type) + ";rate=" + sampleRate + ";channels=" + channels;
				}
				Server.append(builder, "\" protocolInfo=\"http-get:*:", mimeTypeValue, ":", dlnaData, "\">");
				Server.append(builder, urlPrefix, item.getContextDirPrefix(),
						HTTPContext.urlEncodePath(cachedItem.getRelativePath(), '*'));
				if (transcodeSuffix != null) {
					builder.append(transcodeSuffix);
				}
				builder.append("</res>");
			}
			builder.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
		}

		@Override
		public Item getSortableItem() {
			return item;
		}

		private void appendResourceInfo(CachedAudioItem item, MIMEType type, String transcodeSuffix,
				StringBuilder builder, String urlPrefix) {}

	}

	private class DiscItem extends ContainerItem {

		private CompleteAlbum disc;

		public DiscItem(CompleteAlbum disc, String id, String parentID) {
			// An AlbumSet is titled with the bundle's "text.no_disc" text. Any other disc uses its
			// display subtitle.
			super(disc instanceof AlbumSet ? Server.this.serverBundle.getString("text.no_disc")
					: disc.getDisplaySubtitle(), id, parentID);
			this.disc = disc;
		}

	}

	private class StreamItem extends ContainerItem {

		private AudioStream stream;

		public StreamItem(AudioStream stream, String id, String parentID) {
			super(stream.getTitle(), id, parentID);
			this.stream = stream;
		}

		@Override
		public void getDIDL(StringBuilder builder, String urlPrefix, String albumArtURI) {
			Server.append(builder, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			Server.append(builder, "<dc:title>", Server.this.xmlEscape(title), "</dc:title>");
			Server.this.addAlbumArtURITag(builder, stream, urlPrefix);
			int duration = stream.getDuration();
			String streamType = stream.getStreamType();
			String streamURL = stream.getStreamURL();
			int schemeEnd = streamURL.indexOf("://");
			String scheme = streamURL.substring(0, schemeEnd);
			String streamSize = "";
			// This branch emits a single direct <res> pointing at the stream URL itself.
			if (stream.getStreamID() == null && !"iplayer".equals(scheme)) {
				String mimeData;
				String dlnaData;
				if (streamType != null) {
					MIMEType type = Server.this.getAudioMIMEType(streamType);
					mimeData = getMimeData(type, stream, null);
					String profileName = Server.this.getDLNAProfileName(type, stream.getChannelsInt(), 576000);
					dlnaData = profileName != null
							? "DLNA.ORG_PN=" + profileName + ";DLNA.ORG_FLAGS=01700000000000000000000000000000" : "*";
				} else {
					mimeData = "*";
					dlnaData = "*";
				}
				String durationAttr = duration > 0 ? " duration=\"" + Server.durationHMS(duration) + "\"" : "";
				Server.append(builder, "<res", durationAttr, " protocolInfo=\"http-get:*:", mimeData, ":", dlnaData, "\">",
						Server.this.xmlEscape(streamURL), "</res>");
			} else {
				ArrayList<String> urls = new ArrayList<>();
				ArrayList<MIMEType> mimeTypes = new ArrayList<>();
				ArrayList<ServerStreamData> streamData = new ArrayList<>();
				try {
					Server.this.urlFactory.getStreamData(urlPrefix, stream.getStreamID(), scheme,
							streamURL.substring(schemeEnd + 2), streamType, streamData);
				} catch (AbstractMethodError e) {
					// older URL factories only provide getStreamInfo
					Server.this.urlFactory.getStreamInfo(urlPrefix, stream.getStreamID(), scheme,
							streamURL.substring(schemeEnd + 2), streamType, urls, mimeTypes);
				}
				// The list is empty when getStreamInfo filled urls and mimeTypes directly.
				for (int index = 0; index < streamData.size(); index++) {
					urls.add(streamData.get(index).getURL());
					mimeTypes.add(streamData.get(index).getMIMEType());
				}
				String property = Server.this.context.getProperty("streamSize", Server.this.streamer);
				if (property != null && !"".equals(property)) {
					streamSize = " size=\"" + property + "\"";
				}
				for (int index = 0; index < urls.size(); index++) {
					String url = urls.get(index);
					if (url == null) {
						url = streamURL;
					}
					String profileName = Server.this.getDLNAProfileName(mimeTypes.get(index), stream.getChannelsInt(), 576000);
					String dlnaData = profileName != null
							? "DLNA.ORG_PN=" + profileName + ";DLNA.ORG_FLAGS=01700000000000000000000000000000"
							: "*";
					String transcodeSampleRate = getTranscodeSampleRate(url);
					int itemDuration;
					// A non-negative stream duration applies to every entry. Otherwise each
					// entry's own duration is used, or -1 when no stream data exists.
					if (duration >= 0) {
						itemDuration = duration;
					} else {
						itemDuration = streamData.size() > 0 ? streamData.get(index).getDuration() : -1;
					}
					String durationAttr = itemDuration >= 0 ? " duration=\"" + Server.durationHMS(itemDuration) + "\"" : "";
					// A zero depth from the stream data means 16. Entries from getStreamInfo get
					// 0, so no size is computed for them.
					int transcodeBits;
					if (streamData.size() > 0) {
						transcodeBits = streamData.get(index).getTranscodeBits();
						if (transcodeBits == 0) {
							transcodeBits = 16;
						}
					} else {
						transcodeBits = 0;
					}
					long size = -1L;
					if (itemDuration >= 0 && transcodeBits > 0) {
						int rate = 0;
						if (transcodeSampleRate != null) {
							rate = getSampleRateInt(transcodeSampleRate);
						}
						if (rate == 0) {
							rate = getSampleRateInt(stream.getSampleRate());
						}
						if (rate > 0) {
							// The cast to long keeps the product from overflowing int. For
							// example, 180 × 44100 × 16 × 2 / 8 = 31,752,000.
							size = (long) itemDuration * rate * transcodeBits * stream.getChannelsInt() / 8L;
						}
					}
					String sizeAttr;
					if (size >= 0L) {
						sizeAttr = " size=\"" + size + "\"";
					} else {
						// This falls back to the configured "streamSize" attribute, or omits the
						// size.
						sizeAttr = streamSize;
					}
					Server.append(builder, "<res", durationAttr, sizeAttr, " protocolInfo=\"http-get:*:",
							getMimeData(mimeTypes.get(index), stream, transcodeSampleRate), ":", dlnaData, "\">",
							Server.this.xmlEscape(url), "</res>");
				}
			}
			// Only a stream with duration -1 and no configured size is listed as a broadcast.
			// Direct streams never set streamSize.
			if (duration == -1 && "".equals(streamSize)) {
				builder.append("<upnp:class>object.item.audioItem.audioBroadcast</upnp:class></item>");
			} else {
				builder.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
			}
		}

		/**
		 * Returns the text between the ',' after "$!transcode-" (12 characters) and the next '-'
		 * or '.', when getSampleRateValue turns it into a nonzero value. Otherwise returns null.
		 * For example, "…/$!transcode-,96000.L16" gives "96000".
		 */
		private String getTranscodeSampleRate(String url) {
			String rateText = "";
			int transcodeIndex = url.indexOf("$!transcode-");
			if (transcodeIndex > 0) {
				int commaIndex = url.indexOf(',', transcodeIndex + 12);
				if (commaIndex > 0) {
					int dashIndex = url.indexOf('-', commaIndex + 1);
					if (dashIndex > 0) {
						rateText = url.substring(commaIndex + 1, dashIndex);
					} else {
						int dotIndex = url.indexOf('.', commaIndex + 1);
						if (dotIndex > 0) {
							rateText = url.substring(commaIndex + 1, dotIndex);
						}
					}
				}
			}
			int sampleRateValue = Server.getSampleRateValue(rateText);
			return sampleRateValue != 0 ? Integer.toString(sampleRateValue) : null;
		}

		/**
		 * Null or non-numeric text gives 0, logging unparsable text at debug level.
		 */
		private int getSampleRateInt(String sampleRate) {
			if (sampleRate != null) {
				try {
					return Integer.parseInt(sampleRate);
				} catch (NumberFormatException e) {
					Server.this.log.debug("getSampleRateInt: incorrect sample rate '" + sampleRate + "'");
					return 0;
				}
			}
			return 0;
		}

		/**
		 * A null type gives "*". The L16/L24 rate parameter prefers the transcode rate over the
		 * stream's own rate.
		 */
		private String getMimeData(MIMEType type, AudioStream stream, String sampleRate) {
			String mimeData = type != null ? Server.this.getMimeTypeValue(type) : "*";
			if (type == MIMEType.L16 || type == MIMEType.L24) {
				String rate = sampleRate != null ? sampleRate : stream.getSampleRate();
				mimeData = mimeData + ";rate=" + rate + ";channels=" + stream.getChannels();
			}
			return mimeData;
		}

	}

	/**
	 * Formats the bundle pattern with a count of 0 and drops a leading "0 ". For example, "{0}
	 * Albums" gives "Albums".
	 */
	private String getFolderArtName(String key) {
		String name = MessageFormat.format(serverBundle.getString(key), Integer.valueOf(0));
		if (name.startsWith("0 ")) {
			name = name.substring(2);
		}
		return name;
	}

}
