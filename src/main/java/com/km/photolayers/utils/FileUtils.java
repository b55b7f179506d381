/*
 * Builds folders under Android's shared external-storage directories and deletes files and folder
 * trees. Each per-type getter passes an Environment directory constant to getExtStoragePublicFile
 * or getExtStoragePublicFolder. Those resolve the public type directory, create it and the named
 * subfolder when missing, and return the File. The delete helpers work recursively: deleteFolder
 * chooses between deleteFile and deleteDirectory, and both directory walkers stop at the first
 * child that fails.
 */
package com.km.photolayers.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	


	/**
	 * Adds an empty .nomedia marker only inside a folder that already exists; a missing folder is
	 * not created. An existing marker is left as is, and a creation failure is only printed.
	 */
	public static final void createNoMediaFile(String folder) {

		File f = new File(folder);
		if (f.exists()) {

			File noMedia = new File(f, ".nomedia");

			if (!noMedia.exists()) {
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each per-type getter like this one creates the type directory and subfolder if needed, but
	 * never the returned file itself.
	 */
	public static final File getExtStorageAlarmsFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_ALARMS, folder,
				filename);
	}

	public static final File getExtStorageAlarmsFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_ALARMS, folder);
	}

	public static final File getExtStorageDCIMFile(String folder, String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_DCIM, folder,
				filename);
	}

	public static final File getExtStorageDCIMFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_DCIM, folder);
	}

	public static final File getExtStorageDownloadsFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_DOWNLOADS, folder,
				filename);
	}

	public static final File getExtStorageDownloadsFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_DOWNLOADS,
				folder);
	}

	public static final File getExtStorageMovieFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_MOVIES, folder,
				filename);
	}

	public static final File getExtStorageMovieFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_MOVIES, folder);
	}

	public static final File getExtStorageMusicFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_MUSIC, folder,
				filename);
	}

	public static final File getExtStorageMusicFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_MUSIC, folder);
	}

	public static final File getExtStorageNotificationsFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_NOTIFICATIONS,
				folder, filename);
	}

	public static final File getExtStorageNotificationsFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_NOTIFICATIONS,
				folder);
	}

	public static final File getExtStoragePicturesFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_PICTURES, folder,
				filename);
	}

	public static final File getExtStoragePicturesFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_PICTURES,
				folder);
	}

	public static final File getExtStoragePodcastsFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_PODCASTS, folder,
				filename);
	}

	public static final File getExtStoragePodcastsFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_PODCASTS, folder);
	}

	public static final File getExtStoragePublicFile(String type,
			String folder, String filename) {
		File typeFolder = getExtStoragePublicFolder(type, folder);
		return new File(typeFolder, filename);
	}

	/**
	 * mkdir creates only the last path level, and its result is not checked, so the returned File
	 * can still be missing.
	 */
	public static final File getExtStoragePublicFolder(String type) {
		File root = Environment.getExternalStoragePublicDirectory(type);
		if (!root.exists()) {
			root.mkdir();
		}
		return root;
	}

	/**
	 * Example: type DCIM and folder "Layers" give the public DCIM directory plus /Layers, each
	 * level made in turn when absent.
	 */
	public static final File getExtStoragePublicFolder(String type,
			String folder) {
		File typeFolder = getExtStoragePublicFolder(type);
		File folders = new File(typeFolder, folder);
		if (!folders.exists()) {
			folders.mkdir();
		}
		return folders;
	}

	public static final File getExtStorageRingtonesFile(String folder,
			String filename) {
		return getExtStoragePublicFile(Environment.DIRECTORY_RINGTONES, folder,
				filename);
	}

	public static final File getExtStorageRingtonesFolder(String folder) {
		return getExtStoragePublicFolder(Environment.DIRECTORY_RINGTONES,
				folder);
	}

	/**
	 * Only literal spaces are replaced, not other whitespace; the reverse helper restores the text
	 * only if it had no underscores, e.g. "a_b c" becomes "a_b_c" and then "a b c".
	 */
	public static String putUnderscoreForSpace(String value) {
	
		return value.replace(" ", "_");
	}

	public static String putSpaceForUnderscore(String value) {
		
		return value.replace("_", " ");
	}
	/**
	 * True means an existing regular file was found and deletion was requested; directories and
	 * missing paths give false.
	 */
	public static boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/** 删除文件夹和文件夹里面的文件 */
	public static boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Children go first, depth first, because File.delete removes only an empty directory; the
		// first failed child ends the loop, leaving later entries and this directory in place.
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Also takes a directory path, but File.delete removes only empty ones, and no result is
	 * returned.
	 */
	public static void delteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}

	}
	/**
	 * 删除目录下所有文件，但是不删除该文件夹
	 */
	public static boolean deleteFileInDirectory(String path) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		File dirFile = new File(path);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Same walk as deleteDirectory but keeping the directory itself; an empty directory gives
		// true.
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		return flag;
	}

	/**
	 * 删除文件或文件夹
	 */
	public static boolean deleteFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		// Directories go to deleteDirectory, which removes the whole tree including the folder.
		if (file.isFile()) {
			return deleteFile(path);
		} else {
			return deleteDirectory(path);
		}
	}


    
}
