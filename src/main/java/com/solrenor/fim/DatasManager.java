/*
 * Downloads, caches and unpacks content packages under the app's external files folder. A
 * configuration file is fetched, then read into configurationJson (and also saved to settings),
 * and a package URL is chosen from it by device language. downloadPackageWithUrl uses stored
 * settings and a HEAD request to decide whether to reuse the installed issue or call
 * downloadPackageFileWithUrl, which saves the zip and hands it to
 * unzipPackageWithUrlAndContentMd5. That method extracts into a temp folder, renames it to a
 * folder named after the issue id, and records the id and a content fingerprint under keys built
 * from the hashed URL. readConfigurationFile must succeed before the config-driven lookups, since
 * they dereference configurationJson.
 */
package com.solrenor.fim;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.solrenor.fim.Helpers.FileHelper;
import com.solrenor.fim.Helpers.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatasManager {
	private static DatasManager INSTANCE = null;
	private static Context context;

	private DatasManager() {
	}

	/**
	 * Creates the shared instance on first call; the second null check inside the lock stops two
	 * threads that both saw null from each building one.
	 */
	public static DatasManager getInstance() {
		if (INSTANCE == null) {
			synchronized (DatasManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new DatasManager();
				}
			}
		}

		return INSTANCE;
	}

	public String wsUrl;
	public String statsUrl;
	/**
	 * Set only by readConfigurationFile and stays null until a parse succeeds; until then the
	 * lookup methods below fail into their catch blocks and return null.
	 */
	public JSONObject configurationJson;

	/**
	 * Passing 0 skips the free-space part of checkIfStorageIsOk, so this tests only that storage
	 * is writable; the result of mkdirs is not checked, so true reflects the storage state alone.
	 */
	public boolean createWorkingFolder() {
		boolean isOk = false;

		if (checkIfStorageIsOk(0)) {
			File targetFolder = new File(MainActivity.getActivity()
					.getExternalFilesDir(null) + File.separator + MainActivity.DOCUMENTFOLDER);

			if (!targetFolder.exists()) {
				targetFolder.mkdirs();
			}
			isOk = true;
		}

		return isOk;
	}

	public File getConfigFile() {
		return new File(MainActivity.getActivity().getExternalFilesDir(null)
				+ File.separator + MainActivity.DOCUMENTFOLDER + File.separator + MainActivity.CONFIGFILENAME);
	}

	public void downloadConfigurationFile() {
		HttpURLConnection ucon = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		try {
			String inputUrl = MainActivity.CONFIGURL;

			if (inputUrl.length() < 1)
				return;

			if (inputUrl.startsWith("www."))
				inputUrl = "http://" + inputUrl;

			URL url = new URL(inputUrl);

			ucon = (HttpURLConnection) url.openConnection();
			// Asks the server to drop the socket after this response, and disabling caches keeps a
			// stale copy from being written as the new config.
			ucon.setRequestProperty("connection", "close");
			ucon.setUseCaches(false);
			ucon.setReadTimeout(2000);
			ucon.setConnectTimeout(2000);

			byte data[] = new byte[1024];

			is = ucon.getInputStream();
			bis = new BufferedInputStream(is);
			// Downloaded aside, so that a broken download keeps the last config
			fos = new FileOutputStream(getConfigFile().getPath() + ".part");

			int count;

			while ((count = bis.read(data)) != -1)
				fos.write(data, 0, count);

			// Closing before the rename makes sure every written byte is in the part file; if
			// renameTo fails, the previous config file stays in place.
			fos.close();
			new File(getConfigFile().getPath() + ".part").renameTo(getConfigFile());

		} catch (Exception e) {
			Log.d(MainActivity.APP_LOG_ID, "Download error: "
					+ e.getLocalizedMessage());
		} finally {
			try {
				if (is != null)
					is.close();

				if (bis != null)
					bis.close();

				if (fos != null)
					fos.close();

				if (ucon != null)
					ucon.disconnect();
			} catch (Exception e) {
				Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
			}
		}
	}

	/**
	 * The raw text is saved under the "CONFIG" setting before parsing, so a file that fails to
	 * parse is still saved while configurationJson keeps its previous value.
	 */
	public void readConfigurationFile() {
		try {
			String configContent = FileHelper.readInternalFileAsString(getConfigFile()
					.getPath());

			Helper.saveStringSettings("CONFIG", configContent);

			configurationJson = new JSONObject(configContent);
		} catch (Exception e) {
			Log.d(MainActivity.APP_LOG_ID, "Error while reading json config file: " + e);
		}
	}

	public File getPackageFile() {
		return new File(MainActivity.getActivity().getExternalFilesDir(null)
				+ File.separator + MainActivity.DOCUMENTFOLDER + File.separator + MainActivity.PACKAGEFILENAME);
	}

	public File getDocumentFolder() {
		return new File(MainActivity.getActivity().getExternalFilesDir(null)
				+ File.separator + MainActivity.DOCUMENTFOLDER);
	}

	public File getTempFolder() {
		return new File(MainActivity.getActivity().getExternalFilesDir(null)
				+ File.separator + MainActivity.DOCUMENTFOLDER + File.separator + MainActivity.UNZIPTEMPFOLDER);
	}

	/**
	 * Takes the URL of the first PACKAGE entry whose LANGUAGE equals the device language ignoring
	 * case, e.g. device "fr" matches "FR"; with no match it falls back to the first entry. A
	 * missing PACKAGE array or an empty one throws and returns null.
	 */
	public String getRootPackageUrl() {
		String packageUrlToDownload = null;
		try {
			String currentLanguage = java.util.Locale.getDefault().getLanguage();

			JSONArray packagesArray = configurationJson.optJSONArray("PACKAGE");

			for (int i = 0; i < packagesArray.length(); i++) {
				JSONObject packageObject = packagesArray.getJSONObject(i);
				String lg = packageObject.optString("LANGUAGE");
				// optString returns an empty string rather than null for a missing key, so this
				// test always passes and a matching entry with no URL yields "" instead of
				// triggering the fallback.
				if (lg != null) {
					if (lg.toLowerCase().compareTo(
							currentLanguage.toLowerCase()) == 0) {
						packageUrlToDownload = packageObject.optString("URL");
						break;
					} else {
						packageUrlToDownload = null;
					}
				}
			}

			if (packageUrlToDownload == null) {
				// getJSONObject throws on an empty array instead of returning null, so that case
				// ends in the catch with a null result.
				JSONObject packageObject = packagesArray.getJSONObject(0);
				if (packageObject != null) {
					Log.d(MainActivity.APP_LOG_ID, "No package for language '" + currentLanguage + "', using default '" + packageObject.optString("LANGUAGE") + "'");
					packageUrlToDownload = packageObject.optString("URL");
				}
			}
		} catch (Exception e) {
			Log.d(MainActivity.APP_LOG_ID, "Error getRootPackageUrl: " + e.getMessage());
		}
		return packageUrlToDownload;
	}

	/**
	 * Same selection as getRootPackageUrl but reads NOTIFICATIONS_ISSUE_ID, so for a matching
	 * language both values come from the same entry.
	 */
	public String getNotificationsIssueId() {
		String notificationsIssueId = null;
		try {
			String currentLanguage = java.util.Locale.getDefault().getLanguage();

			JSONArray packagesArray = configurationJson.optJSONArray("PACKAGE");

			for (int i = 0; i < packagesArray.length(); i++) {
				JSONObject packageObject = packagesArray.getJSONObject(i);
				String lg = packageObject.optString("LANGUAGE");
				if (lg != null) {
					if (lg.toLowerCase().compareTo(
							currentLanguage.toLowerCase()) == 0) {
						notificationsIssueId = packageObject.optString("NOTIFICATIONS_ISSUE_ID");
						break;
					} else {
						notificationsIssueId = null;
					}
				}
			}

			if (notificationsIssueId == null) {
				JSONObject packageObject = packagesArray.getJSONObject(0);
				if (packageObject != null) {
					Log.d(MainActivity.APP_LOG_ID, "No notificationsIssueId for language '" + currentLanguage + "', using default '" + packageObject.optString("LANGUAGE") + "'");
					notificationsIssueId = packageObject.optString("NOTIFICATIONS_ISSUE_ID");
				}
			}
		} catch (Exception e) {
			Log.d(MainActivity.APP_LOG_ID, "Error notificationsIssueId: " + e.getMessage());
		}
		return notificationsIssueId;
	}

	/**
	 * Compares the server's Content-MD5, or Content-Length when that header is absent, from a HEAD
	 * request with the value unzipPackageWithUrlAndContentMd5 stored under this URL's key. A
	 * non-200 reply leaves false, and so does any exception, such as both headers missing or no
	 * stored value, because compareTo then receives null.
	 */
	public Boolean checkIfPackageIsUpToDate(String packageUrl) {
		Boolean resultIsUpToDate = false;
		try {
			String contentMd5AlreadyInTmp = Helper.readStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(packageUrl));

			URL url = new URL(packageUrl);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestProperty("connection", "close");
			ucon.setUseCaches(false);

			ucon.setRequestMethod("HEAD");

			if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentMd5 = ucon.getHeaderField("Content-MD5");
				String contentLength = ucon.getHeaderField("Content-Length");

				if (contentMd5 == null) {
					Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
					contentMd5 = contentLength;
				}

				if(contentMd5.compareTo(contentMd5AlreadyInTmp) == 0) {
					resultIsUpToDate = true;
				} else {
					resultIsUpToDate = false;
				}
			} else {
				Log.d(MainActivity.APP_LOG_ID, "Error getting headers for : " + packageUrl);
			}
			ucon.disconnect();

		} catch (Exception e) {
			Log.d(MainActivity.APP_LOG_ID, "Error checkIfPackageIsUpToDate: " + e.getMessage());
		}

		return resultIsUpToDate;
	}

		/**
		 * Offline, returns null when nothing is stored for this URL, otherwise the stored id and
		 * fingerprint. Online with nothing stored, it downloads. With stored values it sends a
		 * HEAD request: a changed fingerprint or a non-200 reply triggers a download, and an equal
		 * one reuses the stored values. An exception returns whatever resultTable holds at that
		 * moment.
		 */
		public Hashtable<String, String> downloadPackageWithUrl(String packageUrl, IAsyncTaskWithProgress task) {
			Hashtable<String, String> resultTable = null;
			String issueIdAlreadyInTmp = null;
			String contentMd5AlreadyInTmp = null;

			try {
				issueIdAlreadyInTmp = Helper.readStringSettings("ID_PACKAGE_URL_" + Helper.MD5_Hash(packageUrl));
				contentMd5AlreadyInTmp = Helper.readStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(packageUrl));

				if(!Helper.isOnline()) {
					if (issueIdAlreadyInTmp == null && contentMd5AlreadyInTmp == null) {
						return resultTable;
					}
					// Left empty here and filled after the try block, which the offline and
					// unchanged paths both reach.
					resultTable = new Hashtable<String, String>();
				} else {
					if (issueIdAlreadyInTmp == null && contentMd5AlreadyInTmp == null) {
						return downloadPackageFileWithUrl(packageUrl, task);
					} else {

						URL url = new URL(packageUrl);
						HttpURLConnection ucon = (HttpURLConnection) url
								.openConnection();
						ucon.setRequestProperty("connection", "close");
						ucon.setUseCaches(false);

						ucon.setRequestMethod("HEAD");

						if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
							String contentMd5 = ucon.getHeaderField("Content-MD5");
							String contentLength = ucon.getHeaderField("Content-Length");

							if (contentMd5 == null) {
								Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
								contentMd5 = contentLength;
							}

							// A stored id with no stored fingerprint makes compareTo receive null;
							// the exception is caught and the method returns null.
							if (contentMd5.compareTo(contentMd5AlreadyInTmp) != 0) {
								Log.d(MainActivity.APP_LOG_ID, "File was updated on server with new MD5 '" + contentMd5 + "', old MD5 was '" + contentMd5AlreadyInTmp + "'");
								resultTable = downloadPackageFileWithUrl(packageUrl, task);
								ucon.disconnect();
								return resultTable;
							} else {
								Log.d(MainActivity.APP_LOG_ID, "File MD5 '" + contentMd5 + "' already in, skip download");
								resultTable = new Hashtable<String, String>();
								ucon.disconnect();
							}
						} else {
							Log.d(MainActivity.APP_LOG_ID, "Error getting headers for : " + packageUrl);
							resultTable = downloadPackageFileWithUrl(packageUrl, task);
							ucon.disconnect();
							return resultTable;
						}
					}
				}
			} catch (Exception e) {
				Log.d(MainActivity.APP_LOG_ID, "Error downloadPackageWithUrl: " + e.getMessage());
				return resultTable;
			}

			try {
				// Hashtable rejects null values, so if only one of the two settings was stored,
				// put throws and the catch leads to returning the table with whatever was put
				// before it.
				resultTable.put("issueId", issueIdAlreadyInTmp);
				resultTable.put("contentMd5", contentMd5AlreadyInTmp);
				return resultTable;

			} catch (Exception e) {
				Log.d(MainActivity.APP_LOG_ID, "Error downloadPackageWithUrl: " + e.getMessage());
			}

			return resultTable;
		}

		/**
		 * Saves the package zip to getPackageFile and then unzips it. It needs a 200 reply, a
		 * known positive length (a response without a length fails), and that many bytes free.
		 * Download progress covers 0 to 50, and cancelling returns null with a partial file left
		 * on disk.
		 */
		public Hashtable<String, String> downloadPackageFileWithUrl(String packageUrl, IAsyncTaskWithProgress task) {
			HttpURLConnection ucon = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			try {
				task.onProgressUpdate(0);

				String inputUrl = packageUrl;

				if (inputUrl.length() < 1)
					return null;

				if (inputUrl.startsWith("www."))
					inputUrl = "http://" + inputUrl;

				URL url = new URL(inputUrl);
				ucon = (HttpURLConnection) url.openConnection();
				ucon.setRequestProperty("connection", "close");
				ucon.setUseCaches(false);

				ucon.setReadTimeout(2000);
				ucon.setConnectTimeout(2000);

				int total = 0;
				// getContentLength is -1 when the server sends no length, which the check below
				// treats as an error.
				int contentLength = ucon.getContentLength();

				if(ucon.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new Exception("Error while downloading (Response not 200): " + ucon.getResponseCode());

				if(contentLength < 1)
					throw new Exception("Error while downloading (contentLength < 1)");

				if(!checkIfStorageIsOk(contentLength))
					throw new Exception("Error while downloading (error with storage)");

				byte data[] = new byte[1024];

				is = ucon.getInputStream();
				bis = new BufferedInputStream(is);
				fos = new FileOutputStream(getPackageFile());

				int count;
				while ((count = bis.read(data)) != -1) {

					if (task.isCancelled()) {
						return null;
					}

					total += count;

					fos.write(data, 0, count);

					double progress = ((double) total / contentLength) * 100.0;
					// The cast applies before the halving, e.g. 512 of 2048 bytes gives 25.0, then
					// 25, then 12; a finished download reports 50.
					task.onProgressUpdate((int) progress / 2);
				}

				// The header is read after the body so the same connection supplies the
				// fingerprint that unzip stores for later HEAD comparisons.
				String contentMd5 = ucon.getHeaderField("Content-MD5");
				String contentLengthHeader = ucon.getHeaderField("Content-Length");

				if (contentMd5 == null) {
					Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
					contentMd5 = contentLengthHeader;
				}

				Log.d(MainActivity.APP_LOG_ID, "Content-MD5/Content-Length: " + contentMd5);

				return unzipPackageWithUrlAndContentMd5(inputUrl, contentMd5, task);

			} catch (Exception e) {
				Log.d(MainActivity.APP_LOG_ID, "Download error: " + e.getLocalizedMessage());
			} finally {
				try {
					if (is != null)
						is.close();

					if (bis != null)
						bis.close();

					if (fos != null)
						fos.close();

					if (ucon != null)
						ucon.disconnect();
				} catch (Exception e) {
					Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
				}
			}

			return null;
		}

		/**
		 * A first pass with ZipFile only counts entries to scale progress; a file ZipFile cannot
		 * open is deleted and null returned. The second pass streams entries into the temp folder,
		 * then reads the issue id from the extracted JSON, moves the folder into place and saves
		 * the settings.
		 */
		public Hashtable<String, String> unzipPackageWithUrlAndContentMd5(String packageUrl, String contentMd5, IAsyncTaskWithProgress task) {
			int numFiles = 0;
			try {
				ZipFile theZip = new ZipFile(getPackageFile());
				numFiles = theZip.size();
				theZip.close();
			} catch (Exception e) {
				File z = getPackageFile();
				if (z.exists()) {
					z.delete();
				}
				Log.d(MainActivity.APP_LOG_ID, "Error: " + e);
				return null;
			}

			FileInputStream fis = null;
			ZipInputStream inputStream = null;

			try {
				fis = new FileInputStream(getPackageFile());
				inputStream = new ZipInputStream(fis);
				int iterator = 0;

				File f = getTempFolder();
				if (!f.isDirectory()) {
					f.mkdirs();
				}

				// An empty .nomedia file makes Android's media scanner skip the folder, so
				// extracted images do not show up in gallery apps.
				FileOutputStream nomediaFos = new FileOutputStream(
						getTempFolder().getPath() + File.separator + ".nomedia");
				nomediaFos.close();

				ZipEntry entry = inputStream.getNextEntry();
				while (entry != null) {
					try {
						// Maps entries onto 50 to 100, e.g. entry index 2 of 8 gives 25.0, then
						// 25/2 = 12, then 62.
						double progress = ((double) iterator / numFiles) * 100.0;
						task.onProgressUpdate((int) progress / 2 + 50);

						String filename = entry.getName();

						// Reject entries that would be written outside the temp folder
						String tempFolderPath = getTempFolder().getCanonicalPath() + File.separator;
						if (!new File(getTempFolder().getPath() + File.separator + filename)
								.getCanonicalPath().concat(File.separator).startsWith(tempFolderPath)) {
							throw new Exception("Invalid zip entry: " + filename);
						}

						// Parent folders are not created for file entries, so a file whose
						// directory entry has not come earlier fails to open, and the whole unzip
						// returns null.
						if (!entry.isDirectory()) {
							FileOutputStream outputStream = new FileOutputStream(
									getTempFolder().getPath() + File.separator
											+ filename);
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
									outputStream, 2048);
							try {
								byte[] data = new byte[2048];
								int count;
								// ZipInputStream.read returns -1 at the end of the current entry,
								// not the end of the archive, so this copies exactly one entry.
								while ((count = inputStream.read(data, 0, 2048)) != -1) {
									bufferedOutputStream.write(data, 0, count);
								}
								bufferedOutputStream.flush();
							} finally {
								bufferedOutputStream.close();
								outputStream.close();
							}
						} else {

							f = new File(getTempFolder().getPath()
									+ File.separator + filename);
							if (!f.isDirectory()) {
								f.mkdirs();
							}
							FileOutputStream nomediaFos2 = new FileOutputStream(
									getTempFolder().getPath() + File.separator
											+ filename + File.separator + ".nomedia");
							nomediaFos2.close();
						}

						iterator++;
						inputStream.closeEntry();
					} catch (Exception e) {
						Log.d(MainActivity.APP_LOG_ID, "Unzip error: " + e);
						return null;
					}

					try {
						entry = inputStream.getNextEntry();
					} catch (Exception e) {
						Log.d(MainActivity.APP_LOG_ID, "Error: " + e);
						return null;
					}

				}

				inputStream.close();
				fis.close();

				task.onProgressUpdate(100);

				// The zip is removed only after every entry has been extracted, so any earlier
				// failure leaves it for a later attempt.
				getPackageFile().delete();

				task.onProgressUpdate(-1);

				// The issue id comes from issue.id in this extracted JSON; a missing file or an
				// empty id returns null and leaves the temp folder as it is.
				File file = new File(getTempFolder().getPath()
						+ File.separator + MainActivity.ISSUEJSONFOLDER + File.separator
						+ MainActivity.ISSUEJSONFILENAME);

				if (!file.exists()) {
					return null;
				}

				String content = FileHelper.readFileAsString(file.getPath());

				JSONObject json = new JSONObject(content);

				if (json == null)
					return null;

				String currentIssueId = json.getJSONObject("issue")
						.optString("id");

				if (currentIssueId == null || currentIssueId.length() <= 0)
					return null;

				File targetFolder = new File(getDocumentFolder()
						+ File.separator + currentIssueId);

				// The canonical check rejects an id such as "../x" that would put the issue folder
				// outside the document folder.
				String documentFolderPath = getDocumentFolder().getCanonicalPath() + File.separator;
				if (!targetFolder.getCanonicalPath().startsWith(documentFolderPath)) {
					Log.d(MainActivity.APP_LOG_ID, "Invalid issue id: " + currentIssueId);
					return null;
				}

				// An older copy of the same issue is deleted first so the rename does not run into
				// an existing folder.
				if (targetFolder.exists())
					FileHelper.deleteRecursive(targetFolder);

				// The temp folder itself becomes the issue folder, so the next unzip starts from a
				// freshly created temp folder.
				getTempFolder().renameTo(targetFolder);
				// These keys are the ones downloadPackageWithUrl and checkIfPackageIsUpToDate read
				// to decide whether a download is needed.
				Helper.saveStringSettings("ID_PACKAGE_URL_"
						+ Helper.MD5_Hash(packageUrl), currentIssueId);
				Helper.saveStringSettings("MD5_PACKAGE_URL_"
						+ Helper.MD5_Hash(packageUrl), contentMd5);

				Hashtable<String, String> resultTable = new Hashtable<String, String>();
				try {
					resultTable.put("issueId", currentIssueId);
					resultTable.put("contentMd5", contentMd5);
				} catch (Exception e) {
					Log.d(MainActivity.APP_LOG_ID, "Error: " + e);
				}
				return resultTable;

			} catch (Exception eUncompressing) {
				Log.d(MainActivity.APP_LOG_ID, "Error: " + eUncompressing);
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();

					if (fis != null)
						fis.close();
				} catch (Exception e) {
					Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
				}
			}
			return null;
		}

		public Hashtable<String, String> checkUrlType(String url) {
			if (url == null)
				return null;

			Hashtable<String, String> result = null;

			try {
				String connectorUrlsParameter = configurationJson
						.optString("SUBPACKAGE_URL_PARAMETER");

				Uri uri = Uri.parse(url);

				// On Android, getQueryParameter throws for opaque URIs such as "mailto:x"; the
				// catch then returns null because result is not yet created.
				String main_ipc_url = uri.getQueryParameter(connectorUrlsParameter);

				// Filled with STANDARDURL defaults first, so a later failure, such as no slash
				// making lastIndexOf give -1 and substring throw, still returns a standard-url
				// result.
				result = new Hashtable<String, String>();

				result.put("urlType", URL_TYPE_STANDARDURL);
				result.put("url", url);

				if (main_ipc_url != null) {
					String connectorWs = configurationJson
							.optString("WS_DOWNLOAD_URL");
					result.put("urlType", URL_TYPE_IPCZIP);
					// Encoding keeps the nested URL's own "?" and "&" inside one parameter value
					// of the service URL.
					String encodedMainUrl = URLEncoder.encode(main_ipc_url, "utf-8");
					result.put("url", connectorWs + "?"
							+ connectorUrlsParameter + "=" + encodedMainUrl);
				} else {
					if (url.toLowerCase().contains(".zip")) {
						result.put("urlType", URL_TYPE_EXTERNALZIP);
						result.put("url", url);
					} else {
						String parentUrl = url.substring(0, url.lastIndexOf("/"));
						String zipUrl = parentUrl + ".zip";

						URL u = new URL(zipUrl);

						HttpURLConnection ucon = (HttpURLConnection) u.openConnection();
						ucon.setRequestProperty("connection", "close");
						ucon.setUseCaches(false);

						ucon.setRequestMethod("HEAD");
						if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// The sibling zip counts only when the HEAD reply is 200 with a
							// positive length; otherwise the STANDARDURL defaults stand.
							if (ucon.getContentLength() > 0) {
								result.put("urlType", URL_TYPE_EXTERNALZIP);
								result.put("url", zipUrl);
							}
						}
						ucon.disconnect();
					}
				}

			} catch (Exception e) {
				Log.d(MainActivity.APP_LOG_ID, "Error checkUrlType: " + e.getMessage());
			}
			return result;
		}

		/**
		 * String codes placed in the "urlType" entry of checkUrlType's result.
		 */
		public static final String URL_TYPE_IPCZIP = "1";
		public static final String URL_TYPE_EXTERNALZIP = "2";
		public static final String URL_TYPE_STANDARDURL = "3";

		public static final int DATAS_DOWNLOADING = 1;
		public static final int DATAS_INSTALLING = 2;

	/**
	 * True only when external storage is mounted read-write and the app's external files folder is
	 * available. For a positive size, free space on the external storage root must be at least
	 * that size. Block count times block size is computed as a double so it cannot overflow, e.g.
	 * 1000 blocks of 4096 bytes gives 4,096,000.
	 */
	public boolean checkIfStorageIsOk(int fileSizeInBytes) {
		boolean result = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			result = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			//  to know is we can neither read nor write
			result = false;
		}

		// getExternalFilesDir returns null when shared storage is unavailable, which would make
		// every path built from it invalid.
		if (MainActivity.getActivity().getExternalFilesDir(null) == null) {
			result = false;
		}

		if (result) {
			if (fileSizeInBytes > 0) {
				StatFs stat = new StatFs(Environment
						.getExternalStorageDirectory().getPath());
				double sdAvailSize = (double) stat.getAvailableBlocks()
						* stat.getBlockSize();
				if(sdAvailSize < fileSizeInBytes) {
					result = false;
				}
			}
		}

		return result;
	}
}
