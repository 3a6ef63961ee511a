/*
 * Shows the application's about screen by inflating a layout, setting the activity title, and
 * filling four text views with the app name and version, a developer credit with a mail link, a
 * thanks list and a description. The last three are rendered from HTML. A custom tag handler turns
 * any list item tags it receives into tab-indented bullet lines.
 */
package com.mirero.news.presentation.fragment.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.news.R;

import org.xml.sax.XMLReader;

@SuppressLint("SetTextI18n")
public class AboutFragment extends PreferenceFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_about, container, false);
		getActivity().setTitle(R.string.about_application);
		new AboutViews(view);

		return view;
	}

	/** TagHandler that displays <li> tags as bullet items */
	static class ListItemTagHandler implements Html.TagHandler {
		/**
		 * True when the next li tag seen is an opening one; the handler ignores the opening flag
		 * and relies on open and close tags alternating.
		 */
		boolean bulletPending;
		{
			bulletPending = true;
		}

		private ListItemTagHandler() {
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			// On an opening tag it appends a tab and a bullet, with a newline first unless the
			// output already ends in one; the matching closing tag only re-arms the flag.
			if (tag.equals("li")) {
				// Zero stands for empty output, which is not a newline, so a bullet at the very
				// start gets a leading line break.
				char lastChar = 0;
				if (output.length() > 0)
					lastChar = output.charAt(output.length() - 1);
				if (bulletPending) {
					if (lastChar == '\n')
						output.append("\t\u2022  ");
					else
						output.append("\n\t\u2022  ");
					bulletPending = false;
				} else
					bulletPending = true;
			}
		}
	}

	/**
	 * Looks up the four text views and sets their content once; the instance is not kept by the
	 * fragment.
	 */
	final static class AboutViews {
		public TextView appInfo, developed, thanks, description;

		@SuppressWarnings("deprecation")
		private AboutViews(View view) {
			Context context = view.getContext();

			appInfo = (TextView)view.findViewById(R.id.app_info);
			developed = (TextView)view.findViewById(R.id.developed);
			thanks = (TextView)view.findViewById(R.id.thanks);
			description = (TextView)view.findViewById(R.id.description);

			appInfo.setText(context.getResources().getString(R.string.app_name) + " "
					+ context.getResources().getString(R.string.version) + " " + "3.0.3");
			// Bold heading plus a mailto link; the link movement method set next is what makes the
			// link tappable.
			developed.setText(Html.fromHtml("<b>" + context.getResources().getString(R.string.developed)
					+ "</b> Pat Doe <br/>email: "
					+ "<a href=\"mailto: developer@mail.example?subject=" + context.getString(R.string.app_name) + "%20"
					+ context.getString(R.string.app) + "\" target=\"_top\">developer@mail.example</a>"));
			developed.setMovementMethod(LinkMovementMethod.getInstance());

			// The tag handler is passed here so the list items render as bullets under the bold
			// heading.
			thanks.setText(Html.fromHtml("<b>" + context.getString(R.string.special_thanks) + "</b><br/><ul>\n" +
					"<li>Alex Morgan</li>\n" +
					"<li>Sam Taylor</li>\n" +
					"<li>Casey Brooks</li>\n" +
					"</ul>", null, new ListItemTagHandler()));

			// The description resource is treated as HTML, so any markup in it is rendered rather
			// than shown literally.
			description.setText(Html.fromHtml(context.getString(R.string.description)));
		}

	}
}
