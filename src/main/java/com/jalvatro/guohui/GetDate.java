/*
 * Read-only shape of an ad reply: a list of ads, each with a title, image URLs, a click URL and
 * impression and click tracking URLs.
 */
package com.jalvatro.guohui;

import java.util.List;

class GetDate {

	/**
	 * No setter or constructor sets any field here, so each stays null unless filled reflectively,
	 * as Gson does by field name.
	 */
	private List<AdListBean> ad_list;

	public List<AdListBean> getAd_list() {
		return ad_list;
	}

	public static class AdListBean {

		private String title;
		private String[] image_src;
		private String click_url;
		private TrackBean track;

		public String getTitle() {
			return title;
		}

		public String[] getImage_src() {
			return image_src;
		}

		public String getClick_url() {
			return click_url;
		}

		public TrackBean getTrack() {
			return track;
		}
	}

	public static class TrackBean {

		private String imp;
		private String clk;

		public String getImp() {
			return imp;
		}

		public String getClk() {
			return clk;
		}
	}
}
