/*
 * Holds what the lists show for one app, installed or backed up: icon, label, package name,
 * version text, APK path and byte size, plus archived and checked flags that callers set and read
 * back. Every field starts null, zero or false until its setter runs, and the size leaves only as
 * formatted text.
 */
package jp.ralroria.ncl.appbackup;

import android.graphics.drawable.Drawable;

import org.apache.commons.io.FileUtils;

/**
 * 一个应用（已安装或已备份的APK）的信息
 */
public class App {
	private Drawable thumbnail = null;
	private String title = null;
	private String packageName = null;
	private String version = null;
	private String sourceDir = null;
	private long size = 0;
	private boolean archived = false;
	private boolean checked = false;

	public Drawable getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Drawable thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Commons IO rounds down to whole units, so 5000 bytes gives 4 KB (5000 / 1024 = 4).
	 */
	public String getFormatSize() {
		return FileUtils.byteCountToDisplaySize(size);
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
