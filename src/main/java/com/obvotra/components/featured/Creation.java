/*
 * One users' creation: its server fields and the preview image URL derived from its file URL.
 */
package com.obvotra.components.featured;

/**
 * One entry of the users' creations list.
 */
public class Creation {

	/**
	 * ext is the file extension without its dot, as the preview computation needs.
	 */
	public String id, title, author, other, app, link, ext, url, preview;

	public Creation(String id, String title, String author, String other, String app, String link,
			String ext, String url, int thumbSize) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.other = other;
		this.app = app;
		this.link = link;
		this.ext = ext;
		// An empty url gives "None", which UserCreationPreview shows as the no_thumb image;
		// otherwise ext must match the end of url.
		this.url = url;
		// The JPEG beside the file: .../7.mp4 gives .../7_sm.jpg (small) or .../7_md.jpg (normal, large).
		preview = url.equals("") ? "None"
				: url.substring(0, url.length() - ext.length() - 1) + (thumbSize == 0 ? "_sm.jpg" : "_md.jpg");
	}
}
