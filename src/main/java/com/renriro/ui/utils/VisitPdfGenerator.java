/*
 * Builds a PDF report of one customer visit and opens it in a chooser for PDF viewers, all inside
 * the constructor. The constructor sets up formats, fonts, the output file and the iText document,
 * then writes a header with the user's name and optional avatar. It then calls addSummary,
 * addVisitImages and addQuizzes in that order, and each of them appends tables straight to the
 * open document. Those helpers share the fonts, formatters, lookup lists and the running quiz
 * total kept in fields. The nested PdfPageFooter is registered before the document opens, so iText
 * draws the footer on every page, and the document is closed before its file is shared.
 */
package com.renriro.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Answer;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Question;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Quiz;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.zlifecare.R;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VisitPdfGenerator {

	/**
	 * Palette shared by the whole report. These are static because PdfPageFooter is a static
	 * nested class, and it reads colorOrange without a reference to an instance.
	 */
	public static Color colorCharcoal = new Color(56, 56, 56);
	public static Color colorOrange = new Color(234, 97, 0);
	public static Color colorGray = new Color(100, 100, 100);
	public static Color colorMidGray = new Color(130, 130, 130);
	public static Color colorWhite = new Color(255, 255, 255);
	public static Color colorBlue = new Color(66, 133, 244);
	public static Color colorLightGray = new Color(170, 170, 170);
	public static Color colorPaleGray = new Color(240, 240, 240);
	public static Color colorSilver = new Color(200, 200, 200);
	public static Color colorPageWhite = new Color(255, 255, 255);

	/**
	 * Set once in the constructor and read by every helper. addPhoto and loadImagePaths use user's
	 * id to find stored files.
	 */
	private Context context;
	private CustomerVisitInfo visit;
	private PanelAccess dataSource;
	private PdfWriter pdfWriter;
	private String folderPath;
	private String fileName;
	private Company2 user;
	/**
	 * All fonts are built from the same embedded base font in the constructor, so helpers must run
	 * only after that setup.
	 */
	private Font fontBody;
	private Font fontTitle;
	private Font fontSubtitle;
	private Font fontSectionWhite;
	private Font fontWhiteSmall;
	private Font fontBoldBody;
	private Font fontSmall;
	private Font fontFooterBold;
	private Font fontTableHeader;
	private Font fontTotal;
	/**
	 * The date and time formats follow the device's locale and its 12/24-hour setting. Summary
	 * rows and date-typed quiz answers use them.
	 */
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private NumberFormat numberFormat;

	/**
	 * These lists are filled only outside simple mode and stay null in simple mode. The lookup
	 * methods treat null as "no match" and return an empty description.
	 */
	private List<VisitTypeEntity> visitTypes;
	private List<VisitResult2> visitResults;
	/**
	 * Gson turns each quiz JSON object into a Quiz and is passed to visit.toCustomer as a fallback
	 * when the customer is not found.
	 */
	private Gson gson;
	/**
	 * The grand total across all quizzes. addQuizzes adds each line subtotal of an item/quantity
	 * table here, and if any such line was added, it writes one final TOTAL table.
	 */
	private boolean hasQuizTotal = false;
	private float quizTotal = 0f;

	/**
	 * This is the only entry point, and it writes and opens the file before returning. The order
	 * matters: fonts before the footer that uses them, the page event before open(), and close()
	 * before the file is shared.
	 */
	public VisitPdfGenerator(Context context, CustomerVisitInfo visit, PanelAccess dataSource, Company2 user){
		this.context = context;
		this.visit = visit;
		this.dataSource = dataSource;
		this.user = user;

		numberFormat = NumberFormat.getInstance(Locale.getDefault());
		dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
		gson = new GsonBuilder().create();
		// Visit types and results are needed only for the description and result lookups. Simple
		// mode skips loading them and shows the location row instead.
		if (!ZmApplication.isSimpleMode(context)) {
			visitTypes = AccountStoreFactory.create(context).getAll();
			visitResults = ItemStoreFactory.create(context).listAll();
		}
		// The file name is the accomplished visit id, then the visit start as
		// day-month-year-hour-minute, then ".pdf". Dashes keep the name free of characters that
		// paths or URIs could reject.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
		Date date = new Date();

		// Times are stored in seconds. A start time of zero or less leaves date at the current
		// moment, so the file name still gets a timestamp.
		int visitDate = visit.getStartTime();
		if (visitDate > 0) {
			date.setTime(CommonUtils.secondsToMillis(visitDate));
		}

		fileName = visit.getAccomplishedVisitId() + "-" + simpleDateFormat.format(date) + ".pdf";
		// Reports are kept in a "pdf/" folder for each user, keyed by the user id, and the same
		// path later feeds the FileProvider URI.
		folderPath = DiskUtil.getImageDir("pdf/", String.valueOf(this.user.getId()), this.context);

		File pdfFile = new File(folderPath + "/" + fileName);
		BaseFont bf = null;
		try {
			// Identity-H with embedding set to true embeds the font as Unicode glyphs, so accented
			// and non-Latin text in names and answers can be rendered.
			bf = BaseFont.createFont("res/font/roboto_regular.ttf", "Identity-H", true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		// Android's Typeface.NORMAL (0) and Typeface.BOLD (1) have the same values as iText's
		// Font.NORMAL and Font.BOLD, so they work here as the iText style argument.
		fontBody = new Font(bf, 13, Typeface.NORMAL, colorCharcoal);
		fontTitle = new Font(bf, 18, Typeface.NORMAL, colorCharcoal);
		fontSubtitle = new Font(bf, 15, Typeface.NORMAL, colorCharcoal);
		fontSectionWhite = new Font(bf, 15, Typeface.NORMAL, colorWhite);
		fontWhiteSmall = new Font(bf, 13, Typeface.NORMAL, colorWhite);
		fontBoldBody = new Font(bf, 13, Typeface.BOLD, colorCharcoal);
		fontSmall = new Font(bf, 12, Typeface.NORMAL, colorCharcoal);
		fontFooterBold = new Font(bf, 11, Typeface.BOLD, colorCharcoal);
		fontTableHeader = new Font(bf, 14, Typeface.BOLD, colorWhite);
		fontTotal = new Font(bf, 14, Typeface.BOLD, colorCharcoal);

		String appName = GeneralHelper.getAppName(this.context);

		// A4 page with 36-point left, right and top margins. The 72-point bottom margin leaves
		// room for the footer that PdfPageFooter draws at y = 64.
		Document pdfDocument = new Document(PageSize.A4, 36, 36, 36, 72);
		pdfDocument.addCreationDate();
        pdfDocument.addAuthor(appName);
        pdfDocument.addCreator(appName);

		try {
			// The writer streams directly into the target file, replacing any earlier report with
			// the same visit id and minute.
			pdfWriter = PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfFile));
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		PdfPageFooter footer = new PdfPageFooter(this.context, fontBody, fontFooterBold);
		// The footer must be registered before open(), or the first page would end without it.
		pdfWriter.setPageEvent(footer);

		pdfDocument.open();

		// A missing or unreadable avatar path only turns the avatar off. The header then falls
		// back to a single name column.
		File avatarFile = null;
		boolean hasAvatar = false;
		try {
			avatarFile = new File(this.user.getAvatar());
			hasAvatar = avatarFile.exists();
		} catch (Exception e){
			Logger.log(getClass().getName(), "Error to load avatar file");
		}

		// Two columns hold the avatar and the name. Without an avatar, the name spans the full
		// width alone.
		PdfPTable headerTable = new PdfPTable(!hasAvatar ? 1 : 2);

		try {
			headerTable.setWidthPercentage(100f);

			if (hasAvatar){
				// Relative widths 1:7 give the avatar one eighth of the page width.
				headerTable.setWidths(new float[] {1, 7});

				// The avatar is re-encoded as PNG bytes because iText's Image.getInstance accepts
				// encoded image data, not an Android Bitmap.
				Bitmap avatarBitmap = CommonUtils.loadScaledBitmap(avatarFile.getPath(), 100);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				avatarBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				byte[] avatarImage = baos.toByteArray();

				Image avatar = Image.getInstance(avatarImage);
				avatar.scaleToFit(50f, 50f);

				PdfPCell avatarCell = new PdfPCell(avatar, false);
				avatarCell.setBorder(Rectangle.NO_BORDER);
				avatarCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				avatarCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headerTable.addCell(avatarCell);
			}

			PdfPCell titleCell = new PdfPCell(new Paragraph(this.user.getName().toUpperCase(), fontBody));
			titleCell.setBorder(Rectangle.NO_BORDER);
			// With an avatar, the name row is 50 points high to match the 50×50 scaled avatar.
			// Without one, 36 points is enough for a single text line.
			titleCell.setFixedHeight(hasAvatar ? 50f : 36f);
			titleCell.setVerticalAlignment(hasAvatar ? Element.ALIGN_MIDDLE : Element.ALIGN_TOP);
			titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			titleCell.setPaddingLeft(5f);
			headerTable.addCell(titleCell);

			// An empty 5-point cell whose bottom border draws the orange rule under the header.
			// With an avatar it spans both columns so the row is complete.
			PdfPCell headerCell = new PdfPCell(new Phrase(""));
			headerCell.setFixedHeight(5f);
			if (hasAvatar){
				headerCell.setColspan(2);
			}
			headerCell.setUseVariableBorders(true);
			headerCell.setBorder(Rectangle.BOTTOM);
			headerCell.setBorderColorBottom(colorOrange);
			headerCell.setBorderWidthBottom(3f);
			headerTable.addCell(headerCell);

			pdfDocument.add(headerTable);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		// The sections appear in this order, and each one adds its own blue title only when it has
		// content. The summary section is the exception: its title is always added.
		addSummary(pdfDocument);
		addVisitImages(pdfDocument);
		addQuizzes(pdfDocument);

		// close() flushes and finishes the file. The viewer must not receive the URI before that,
		// or it would read a partial PDF.
		pdfDocument.close();

		// The authority string must match the FileProvider declared in the app manifest, or
		// getUriForFile throws.
		Uri pdfUri = FileProvider.getUriForFile(this.context, "com.zlifecare.fileprovider", pdfFile);

		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(pdfUri, "application/pdf");
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// The read grant lets the chosen viewer app open the content URI without storage
		// permission.
		target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		this.context.startActivity(Intent.createChooser(target, "Open File"));
	}

	/**
	 * Writes the summary as icon/text rows in a two-column table. Optional rows (end time,
	 * location, description, result) are skipped when their text is empty or null.
	 */
	private void addSummary(Document pdfDocument){
		PdfPTable summaryTable = new PdfPTable(2);
		summaryTable.setSpacingBefore(5f);
		summaryTable.setWidthPercentage(100f);
		try {
			// A 1:15 width ratio keeps the icon column to one sixteenth of the page width.
			summaryTable.setWidths(new int[] {1, 15});
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		try {
			// The section title is added to the document before the table, which itself is added
			// only after all of its rows are filled.
			addSectionTitle(pdfDocument, context.getString(R.string.summary));
			addSummaryRow(summaryTable, iconToBitmap(GoogleMaterial.Icon.gmd_description), "" + visit.getAccomplishedVisitId());
			addSummaryRow(summaryTable, iconToBitmap(FontAwesome.Icon.faw_briefcase), getCustomerDescription());
			// getStartDateTime never returns empty text, so this check always passes and the start
			// row is always present.
			String visitStartDate = getStartDateTime();
			String visitEndDate = null;
			String visitDescription = null;
			String visitResult = null;
			if (!TextUtils.isEmpty(visitStartDate)){
				addSummaryRow(summaryTable, iconToBitmap(FontAwesome.Icon.faw_arrow_down), visitStartDate);
			}
			visitEndDate = getEndDateTime();
			if (!TextUtils.isEmpty(visitEndDate)){
				addSummaryRow(summaryTable, iconToBitmap(FontAwesome.Icon.faw_arrow_up), visitEndDate);
			}
			// The professional name row is added without an emptiness check, unlike the optional
			// rows.
			addSummaryRow(summaryTable, iconToBitmap(GoogleMaterial.Icon.gmd_person), visit.getProffName());
			String location = getLocation();
			if (!TextUtils.isEmpty(location)){
				addSummaryRow(summaryTable, iconToBitmap(GoogleMaterial.Icon.gmd_work), location);
			}
			visitDescription = getDescription();
			if (!TextUtils.isEmpty(visitDescription)){
				addSummaryRow(summaryTable, iconToBitmap(FontAwesome.Icon.faw_pen_square), visitDescription);
			}
			visitResult = getResult();
			if (!TextUtils.isEmpty(visitResult)){
				// The result row uses a drawable resource rather than an icon-font glyph, decoded
				// to a Bitmap so addSummaryRow can treat it like the others.
				addSummaryRow(summaryTable, BitmapFactory.decodeResource(context.getResources(), R.drawable.check_square_solid_darkgray_36dp), visitResult);
			}
			pdfDocument.add(summaryTable);

		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one row as two cells: the icon, right-aligned and scaled to 20×20 points, and the text
	 * in fontSubtitle. Because the table has two columns, each call fills exactly one row.
	 */
	private void addSummaryRow(PdfPTable table, Bitmap icon, String details) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Android ignores the quality argument for PNG, which is lossless, so the 50 has no
			// effect on the output.
			icon.compress(Bitmap.CompressFormat.PNG, 50, baos);
			Image iconImage = Image.getInstance(baos.toByteArray());
			iconImage.scaleToFit(20f, 20f);

			PdfPCell imageCell = new PdfPCell(iconImage, false);
			imageCell.setBorder(Rectangle.NO_BORDER);
			imageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			imageCell.setPaddingTop(5f);
			table.addCell(imageCell);

			PdfPCell titleCell = new PdfPCell(new Paragraph(details, fontSubtitle));
			titleCell.setBorder(Rectangle.NO_BORDER);
			titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			titleCell.setPaddingLeft(5f);
			table.addCell(titleCell);

		} catch (BadElementException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the stored customer by the visit's customer id. If none is found, it falls back to
	 * building one from the visit through Gson, and if that also gives nothing, it returns an
	 * empty string.
	 */
	private String getCustomerDescription(){
		CustomerInfo customer = null;
		String description = "";
		customer = CustomerStoreFactory.create(context).getByForeignId(visit.getCustomerId());
		if (customer == null) {
			description = "";
			customer = this.visit.toCustomer(gson);
			if (customer == null){
				return description;
			}
		}
		// When a foreign code is present, it becomes a prefix. For example, code "C12" and name
		// "North Store" give "(C12) North Store"; without a code, only the name is shown.
		String prefix = customer.getForeignCode();
		if (!TextUtils.isEmpty(prefix)) {
			description = "(" + prefix + ") ";
		}
		return description + customer.getName();
	}

	/**
	 * A custom visit type text takes priority over the type id lookup. An empty result becomes
	 * null so that addSummary leaves out the description row.
	 */
	private String getDescription(){
		String description = "";
		if (!TextUtils.isEmpty(this.visit.getCustomVisitType())){
			description = this.visit.getCustomVisitType();
		} else {
			if (!TextUtils.isEmpty(this.visit.getZfVisitTypeId())){
				description = getVisitTypeDesc(this.visit.getZfVisitTypeId());
			}
		}

		if (!TextUtils.isEmpty(description)){
			return description;
		} else {
			return null;
		}
	}

	/**
	 * Formats the start time as date, " - ", time. There is no zero check here, so a start time of
	 * 0 formats as the epoch instead of being skipped.
	 */
	private String getStartDateTime() {
		String description = "";

		Date visitDate = new Date();
		visitDate.setTime(CommonUtils.secondsToMillis(this.visit.getStartTime()));
		description += dateFormat.format(visitDate) + " - " + timeFormat.format(visitDate);

		return  description;
	}

	/**
	 * Returns null when the end time is zero or negative, so addSummary adds no end row for a
	 * visit that has not finished.
	 */
	private String getEndDateTime(){
		String description = "";
		Date visitDate = new Date();
		int endTimeInSeconds = this.visit.getEndTime();
		if (endTimeInSeconds > 0) {
			visitDate.setTime(CommonUtils.secondsToMillis(this.visit.getEndTime()));
		} else {
			return null;
		}
		description += dateFormat.format(visitDate) + " - " + timeFormat.format(visitDate);

		return  description;
	}

	/**
	 * The location row is shown only in simple mode, where it is the professional category. In any
	 * other mode, or when the category is empty, it returns null and the row is skipped.
	 */
	private String getLocation(){
		if (!ZmApplication.isSimpleMode(context)){
			return null;
		}
		String location = "";
		if (!TextUtils.isEmpty(this.visit.getProffCategory())){
			location = this.visit.getProffCategory();
		} else {
			return null;
		}
		return location;
	}

	/**
	 * Renders an icon-font glyph as a 60-pixel bitmap with 5 pixels of padding in the card icon
	 * color. addSummaryRow then shrinks it to 20 points.
	 */
	private Bitmap iconToBitmap(IIcon iconName){
		return new IconicsDrawable(context).icon(iconName).colorRes(R.color.icon_card_main).sizePx(60).paddingPx(5).toBitmap();
	}

	/**
	 * Scans every visit type and does not stop at the first match, so if several types share the
	 * id, the last one wins. An id that is not numeric makes Long.valueOf throw, and the error is
	 * logged for each item, leaving the result empty.
	 */
	private String getVisitTypeDesc(String id) {
		String name = "";
		if (visitTypes != null && visitTypes.size() > 0 && !TextUtils.isEmpty(id)) {
			for (VisitTypeEntity item : visitTypes) {
				if (item != null) {
					try {
						Long visitTypeId = Long.valueOf(id);
						if (item.getId() == visitTypeId) {
							name = item.getResultDesc();
						}
					} catch (Exception e) {
						Logger.log(getClass().getSimpleName(), "Error to getVisitTypeDesc()");
					}
				}
			}
		}
		return name;
	}

	/**
	 * A custom result text wins. Otherwise the result id is looked up, and null is returned when
	 * neither gives text, so the result row is left out.
	 */
	private String getResult(){
		if (!TextUtils.isEmpty(this.visit.getCustomVisitResult())){
			return this.visit.getCustomVisitResult();
		} else {
			if (!TextUtils.isEmpty(this.visit.getZfVisitResultId())){
				String description = getVisitResultDesc(this.visit.getZfVisitResultId());
				if (!TextUtils.isEmpty(description)){
					return description;
				}
			}
		}

		return null;
	}

	/**
	 * Works like getVisitTypeDesc, but matches on the result's foreign id and returns its desc
	 * field. An empty string means no match.
	 */
	private String getVisitResultDesc(String id){
		String name = "";
		if (this.visitResults != null && visitResults.size() > 0 && !TextUtils.isEmpty(id)) {
			for (VisitResult2 item : visitResults) {
				if (item != null) {
					try {
						Long visitResultId = Long.valueOf(id);
						if (item.getVisitResultForeignId() == visitResultId) {
							name = item.getDesc();
						}
					} catch (Exception e) {
						Logger.log(getClass().getSimpleName(), "Error to getVisitResultDesc()");
					}
				}
			}
		}
		return name;
	}

	/**
	 * Reads the visit payload JSON and lays out its arrival, start and finish photos as three
	 * separate five-column tables, in that order. An empty payload, or one that cannot be parsed,
	 * adds nothing.
	 */
	private void addVisitImages(Document pdfDocument) {
		String jsonString = this.visit.getPayload();
		if (TextUtils.isEmpty(jsonString)){
			return;
		}

		// Starting from an empty object means a parse failure leaves length() at 0, which skips
		// the whole section instead of failing.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(jsonString);
		} catch (Exception exception){
			Logger.log(getClass().getName(), "Error to load payload!");
		}

		if (json.length() > 0) {
			Logger.log(getClass().getName(), "createVisitImages()");
			// The three payload keys hold the photos taken on arrival, at check-in and at
			// checkout.
			ArrayList<String> arrivePaths = loadImagePaths(json, "arrivalPayload");
			ArrayList<String> checkinPaths = loadImagePaths(json, "startPayload");
			ArrayList<String> checkoutPaths = loadImagePaths(json, "finishPayload");

			// The section title appears once, and only if at least one of the three lists found an
			// existing file.
			if (arrivePaths.size() > 0 || checkinPaths.size() > 0 || checkoutPaths.size() > 0) {
				addSectionTitle(pdfDocument, context.getString(R.string.visit_photos));
			}

			if (arrivePaths.size() > 0) {
				try {
					int photoCount = 0;
					// Each photo fills one cell of a five-column row. Each table gets 15 points of
					// space above it so the three groups stand apart.
					PdfPTable imageTable = new PdfPTable(5);
					imageTable.setSpacingBefore(15f);
					imageTable.setWidthPercentage(100f);
					imageTable.setWidths(new int[]{1, 1, 1, 1, 1});
                    for (String path : arrivePaths){
                        if (addVisitImage(imageTable, path)){
                            photoCount++;
                        }
					}

                    // empty cells fill up the row of five
                    int remaingPhoto = (5 - photoCount % 5) % 5;

                    for (int i = 1; i <= remaingPhoto; i++){
                        PdfPCell photoCell = new PdfPCell(new Phrase(""));
						photoCell.setBorder(Rectangle.NO_BORDER);
                        imageTable.addCell(photoCell);
                    }

                    pdfDocument.add(imageTable);

				} catch (DocumentException e) {
					Logger.log(getClass().getName(), "Error to load arrive images");
				}
			}

			if (checkinPaths.size() > 0) {
				try {
                    int photoCount = 0;
					PdfPTable imageTable = new PdfPTable(5);
					imageTable.setSpacingBefore(15f);
					imageTable.setWidthPercentage(100f);
					imageTable.setWidths(new int[]{1, 1, 1, 1, 1});
					for (String path : checkinPaths){
                        if (addVisitImage(imageTable, path)){
                            photoCount++;
                        }
					}

					// The same row padding as for arrival photos. For example, 7 photos give 7 % 5
					// = 2, so 5 − 2 = 3 empty cells. Exactly 10 photos give (5 − 0) % 5 = 0, so
					// none are added.
					int remaingPhoto = (5 - photoCount % 5) % 5;

					for (int i = 1; i <= remaingPhoto; i++){
						PdfPCell photoCell = new PdfPCell(new Phrase(""));
						photoCell.setBorder(Rectangle.NO_BORDER);
						imageTable.addCell(photoCell);
					}

					pdfDocument.add(imageTable);

				} catch (DocumentException e) {
					Logger.log(getClass().getName(), "Error to load checkin images");
				}
			}

			if (checkoutPaths.size() > 0) {
				try {
					int photoCount = 0;
					PdfPTable imageTable = new PdfPTable(5);
					imageTable.setSpacingBefore(15f);
					imageTable.setWidthPercentage(100f);
					imageTable.setWidths(new int[]{1, 1, 1, 1, 1});
					for (String path : checkoutPaths){
						if (addVisitImage(imageTable, path)){
							photoCount++;
						}
					}

					// The outer % 5 turns a full last row into zero padding instead of adding a
					// whole blank row of five.
					int remaingPhoto = (5 - photoCount % 5) % 5;

					for (int i = 1; i <= remaingPhoto; i++){
						PdfPCell photoCell = new PdfPCell(new Phrase(""));
						photoCell.setBorder(Rectangle.NO_BORDER);
						imageTable.addCell(photoCell);
					}

					pdfDocument.add(imageTable);

				} catch (DocumentException e) {
					Logger.log(getClass().getName(), "Error to load checkout images");
				}
			}
		}
	}

	/**
	 * Adds one photo cell and returns true only when a cell was actually added. The callers count
	 * these results to work out how many padding cells they need, so a skipped file must return
	 * false.
	 */
	private boolean addVisitImage(PdfPTable table, String filePath){
		if (TextUtils.isEmpty(filePath)){
			return false;
		}
		File photoFile = new File(filePath);
		if (!photoFile.exists()){
		    return false;
		}
		try {
			// Each photo fits in a box 75 points wide and 140 points high, with 13 points of left
			// padding.
			int rightMargin = 13, width = 75, height = 140;

			Bitmap bitmap = CommonUtils.loadScaledBitmap(photoFile.getPath(), height);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
			Image picture = Image.getInstance(baos.toByteArray());
			picture.scaleToFit(width, height);

			PdfPCell pictureCell = new PdfPCell(picture, false);
			pictureCell.setBorder(Rectangle.NO_BORDER);
			pictureCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			pictureCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pictureCell.setPaddingTop(5f);
			pictureCell.setPaddingLeft((float) rightMargin);
			table.addCell(pictureCell);

			Logger.log("DorianPDFIMages", "addPDFPhotoVisit()");

			return true;

		} catch (Exception e){
			Logger.log(getClass().getName(), "Error to add Image on PDF File!");
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Writes the "details" section from the visit's quizzes JSON array: a gray title bar for each
	 * quiz, a bullet line for each question, and its answers. Item/quantity answer pairs are
	 * gathered into a priced table, and a grand total is added at the end if any priced line was
	 * written.
	 */
	private void addQuizzes(Document pdfDocument){
        if (this.visit == null){
            return ;
        }

        try{
            // A quizzes string that is not a valid JSON array throws JSONException. That is caught
            // at the end and skips the rest of the section, including the grand total.
            JSONArray jsonAnwsers = new JSONArray(this.visit.getQuizzes());

            int length = jsonAnwsers.length();
            if (length <= 0){
                return ;
            }

			if (length > 0) {
				addSectionTitle(pdfDocument, context.getString(R.string.details));
			}

            // The grand total is built only from this run's tables. hasQuizTotal is set by the
            // first priced line.
            quizTotal = 0f;
            for(int i = 0; i < length; i++){
				JSONObject jsonQuiz = jsonAnwsers.getJSONObject(i);
				if (jsonQuiz != null) {
					// Each array element is round-tripped through its JSON text so that Gson can
					// map it onto the Quiz model.
					Quiz quiz = gson.fromJson(jsonQuiz.toString(), Quiz.class);
					String title = quiz.getTitle();
					try {
						PdfPTable quizTitleTable = new PdfPTable(1);
						quizTitleTable.setSpacingBefore(15f);
						quizTitleTable.setWidthPercentage(100f);

						PdfPCell quizTitleCell = new PdfPCell(new Paragraph(title, fontWhiteSmall));
						quizTitleCell.setBackgroundColor(colorMidGray);
						quizTitleCell.setBorder(Rectangle.NO_BORDER);
						quizTitleCell.setFixedHeight(22f);
						quizTitleCell.setPaddingTop(2f);
						quizTitleCell.setPaddingLeft(10f);
						quizTitleTable.addCell(quizTitleCell);

						pdfDocument.add(quizTitleTable);

					} catch (DocumentException e) {
						Logger.log(getClass().getName(), "Error to add title do pdf document!");
					}

					// Every question gets its bullet line in fontBoldBody, even when it has no
					// answers. An empty question text is printed as "-".
					List<Question> questions = quiz.getQuestions();
					for (Question question : questions) {
						String label = "\u2022 ";
						label += (TextUtils.isEmpty(question.getQuestion()) ? "-" : question.getQuestion());

						try {
							PdfPTable questionTitleTable = new PdfPTable(1);
							questionTitleTable.setSpacingBefore(10f);
							questionTitleTable.setWidthPercentage(100f);

							PdfPCell questionTitleCell = new PdfPCell(new Paragraph(label, fontBoldBody));
							questionTitleCell.setBorder(Rectangle.NO_BORDER);
							questionTitleCell.setFixedHeight(22f);
							questionTitleCell.setPaddingTop(2f);
							questionTitleCell.setPaddingLeft(10f);
							questionTitleTable.addCell(questionTitleCell);
							pdfDocument.add(questionTitleTable);

						} catch (DocumentException e) {
							Logger.log(getClass().getName(), "Error to add title do pdf document!");
						}

						// A question with answers gets a fresh item table, whose header row is
						// already in place. Questions without answers go to the placeholder branch
						// below.
						List<Answer> listAnswers = question.getAnswers();
						if (listAnswers != null && listAnswers.size() > 0) {
							PdfPTable tableQtd = createTableHeader();
							int index = 0;
							float total = 0f;
							// position of the last answer that fills both columns
							int lastPair = 0;
							// For example, answers [both, both, A only] give lastPair = 2. Answers
							// [A only, both] give lastPair = 2 as well, because it is a 1-based
							// position.
							for (int k = 0; k < listAnswers.size(); k++) {
								if (!TextUtils.isEmpty(listAnswers.get(k).getColumnAAnswer()) && !TextUtils.isEmpty(listAnswers.get(k).getColumnBAnswer())) {
									lastPair = k + 1;
								}
							}
							for (Answer answ : listAnswers) {
								String columnA = answ.getColumnAAnswer();
								String columnB = answ.getColumnBAnswer();
								index += 1;

								if (!TextUtils.isEmpty(columnA) && !TextUtils.isEmpty(columnB)) {
									String aAnswerType = question.getColumnAAnswerType();
									String bAnswerType = question.getColumnBAnswerType();

									// When both columns have values but a column type is missing,
									// the answer is skipped completely and nothing is printed for
									// it.
									if (TextUtils.isEmpty(aAnswerType) || TextUtils.isEmpty(bAnswerType)) {
										continue;
									}

									// list item paired with a quantity goes into the items table
									if (aAnswerType.contains("zfList") && bAnswerType.contains("quantity") || aAnswerType.contains("quantity") && bAnswerType.contains("zfList")) {
										// Column A is passed as the item JSON and column B as the
										// quantity. The returned subtotal goes into both the
										// per-table total and the grand total.
										Float value = addAnswerRow(tableQtd, answ.getColumnAAnswer(), answ.getColumnBAnswer(), index);
										total = total + value;
										hasQuizTotal = true;
										quizTotal += value;

										// The table and its total row reach the document only
										// here, at the last answer that fills both columns. index
										// counts every answer, including skipped ones, so
										// index >= lastPair holds only for that answer.
										if (index >= lastPair) {
											// The table is written only when the answer at
											// position lastPair is itself an item/quantity pair.
											// In that case the total row is added: a TOTAL label
											// spanning three columns plus the value cell, which
											// completes the four-column row.
											Float finalResult = total;

											PdfPCell totalQtdCell = new PdfPCell(new Phrase(context.getString(R.string.total).toUpperCase(), fontSmall));
											PdfPCell totalCell = new PdfPCell(new Phrase(numberFormat.format(finalResult), fontTableHeader));

											totalQtdCell.setColspan(3);
											totalQtdCell.setPaddingRight(15f);
											totalQtdCell.setPaddingBottom(8f);
											totalQtdCell.setPaddingTop(5f);
											totalQtdCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
											totalQtdCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
											totalQtdCell.setBorderWidth(2f);
											totalQtdCell.setBorderColor(colorPageWhite);

											totalCell.setPaddingBottom(8f);
											totalCell.setPaddingTop(5f);
											totalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
											totalCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
											totalCell.setBorderWidth(2f);
											totalCell.setBorderColor(colorPageWhite);

											totalQtdCell.setBackgroundColor(Color.WHITE);
											totalCell.setBackgroundColor(colorLightGray);

											tableQtd.addCell(totalQtdCell);
											tableQtd.addCell(totalCell);

											try {
												pdfDocument.add(tableQtd);

											} catch (DocumentException e) {
												Logger.log(getClass().getName(), "Error to add tableQtd");
											}
										}

										// A priced pair goes only into the table. continue stops
										// it from also being printed as plain answer lines below.
										continue;
									}
								}

								// Any other answer prints column A using its declared type, or a
								// "- " placeholder when A is empty. Column B is printed only when
								// present.
								if (!TextUtils.isEmpty(columnA)) {
									addAnswer(pdfDocument, question.getColumnAAnswerType(), columnA);
								} else {
									addAnswer(pdfDocument, "string", "- ");
								}

								if (!TextUtils.isEmpty(columnB)) {
									addAnswer(pdfDocument, question.getColumnBAnswerType(), columnB);
								}
							}

						} else {
							// Date and time types print the placeholder as plain text.
							try {
								addAnswer(pdfDocument, question.getColumnBAnswerType() != null ? question.getColumnBAnswerType() : "string", " - ");
							} catch (NumberFormatException e) {
								addTextLine(pdfDocument, " - ");
							}
						}
					}
				}
            }

            // The grand total for the whole visit, written once after all quizzes. It has 40
            // points of space above it and uses a 4:2 label/value split.
            if (hasQuizTotal){
            	PdfPTable tableQuizTotal = new PdfPTable(2);
				tableQuizTotal.setWidthPercentage(100f);
				tableQuizTotal.setSpacingBefore(40f);
				try {
					tableQuizTotal.setWidths(new float[] {4, 2});

				} catch (DocumentException e) {
					e.printStackTrace();
				}

				// With both split settings off, the two-cell row is kept whole instead of being
				// split across a page break.
				tableQuizTotal.setSplitRows(false);
				tableQuizTotal.setSplitLate(false);
				PdfPCell totalCell = new PdfPCell(new Phrase(context.getString(R.string.total).toUpperCase(), fontTotal));
                PdfPCell totalValueCell = new PdfPCell(new Phrase(numberFormat.format(quizTotal), fontTableHeader));
                totalCell.setFixedHeight(40f);
                totalCell.setPaddingRight(15f);
                totalCell.setPaddingTop(10f);
                totalCell.setPaddingBottom(14f);
				totalCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				totalCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

				totalValueCell.setFixedHeight(40f);
				totalValueCell.setPaddingTop(10f);
                totalValueCell.setPaddingBottom(14f);
                totalValueCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                totalValueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                totalCell.setBackgroundColor(colorWhite);
                totalValueCell.setBackgroundColor(colorLightGray);

				totalCell.setBorderWidth(2f);
				totalCell.setBorderColor(colorPageWhite);

				totalValueCell.setBorderWidth(2f);
				totalValueCell.setBorderColor(colorPageWhite);

				tableQuizTotal.addCell(totalCell);
				tableQuizTotal.addCell(totalValueCell);

				try {
					pdfDocument.add(tableQuizTotal);

				} catch (Exception e) {
					Logger.log(getClass().getName(), "Error to add total pdf!");
				}
			}
        }catch(JSONException e){
            Logger.log(getClass().getSimpleName(), "Error to load quizzes from accomplished Visit");
        }
    }

	/**
	 * Builds a four-column table (item, quantity, unit value, subtotal) with 5:2:2:2 widths,
	 * matching the four cells that addAnswerRow adds for each line.
	 */
	private PdfPTable createTableHeader(){
		PdfPTable tableQtd = new PdfPTable(4);
		tableQtd.setWidthPercentage(100f);
		tableQtd.setSpacingBefore(20f);
		try {
			tableQtd.setWidths(new float[] {5, 2, 2, 2});
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// Marking one header row makes iText repeat the gray header at the top of each page a long
		// table spans.
		tableQtd.setHeaderRows(1);
		tableQtd.setSplitRows(false);
		tableQtd.setSplitLate(false);
		PdfPCell subjectCell = new PdfPCell(new Phrase(context.getString(R.string.item_name), fontTableHeader));
		PdfPCell qtdCell = new PdfPCell(new Phrase(context.getString(R.string.qty), fontTableHeader));
		PdfPCell valueCell = new PdfPCell(new Phrase(context.getString(R.string.unit_value), fontTableHeader));
		PdfPCell totalCell = new PdfPCell(new Phrase(context.getString(R.string.subtotal), fontTableHeader));
		subjectCell.setPaddingLeft(15f);
		subjectCell.setPaddingTop(10f);
		subjectCell.setPaddingBottom(14f);
		subjectCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		subjectCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		qtdCell.setPaddingTop(10f);
		qtdCell.setPaddingBottom(14f);
		qtdCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		qtdCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		valueCell.setPaddingTop(10f);
		valueCell.setPaddingBottom(14f);
		valueCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		valueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		totalCell.setPaddingTop(10f);
		totalCell.setPaddingBottom(14f);
		totalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		totalCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		subjectCell.setBackgroundColor(colorLightGray);
		qtdCell.setBackgroundColor(colorLightGray);
		valueCell.setBackgroundColor(colorLightGray);
		totalCell.setBackgroundColor(colorLightGray);

		subjectCell.setBorderWidth(2f);
		qtdCell.setBorderWidth(2f);
		valueCell.setBorderWidth(2f);
		totalCell.setBorderWidth(2f);
		subjectCell.setBorderColor(colorPageWhite);
		qtdCell.setBorderColor(colorPageWhite);
		valueCell.setBorderColor(colorPageWhite);
		totalCell.setBorderColor(colorPageWhite);
		tableQtd.addCell(subjectCell);
		tableQtd.addCell(qtdCell);
		tableQtd.addCell(valueCell);
		tableQtd.addCell(totalCell);

		return tableQtd;
	}

	/**
	 * Adds one priced line and returns its subtotal. string1 must be a JSON object with optional
	 * code, title and value fields, and qtd must be a decimal number. If parsing fails, it returns
	 * 0 and adds no cells.
	 */
	private Float addAnswerRow(PdfPTable table, String string1, String qtd, int index){
		Float total = 0f;
		try {
			JSONObject json = null;
			json = new JSONObject(string1);
			String description = "";
			if (json.has("code")){
				// The description is "code - title" when both are present. For example, code "A1"
				// and title "Soap" give "A1 - Soap".
				description = json.getString("code") + " - ";
			}
			if (json.has("title")) {
				description += json.getString("title");
			}

			PdfPCell subjectCell = new PdfPCell(new Phrase(description, fontSmall));
			// The quantity cell shows Float's own text form, for example "3.0", and not the locale
			// number format used by the other cells.
			Float number1 = Float.valueOf(qtd);
			PdfPCell qtdCell = new PdfPCell(new Phrase(""+number1, fontSmall));
			Float number2 = 0f;
			if (json.has("value")){
				number2 = Float.valueOf(json.getString("value"));
			}
			PdfPCell valueCell = new PdfPCell(new Phrase(numberFormat.format(number2), fontSmall));
			// For example, quantity "3" and value "2.5" give a subtotal of 7.5. A missing value
			// counts as 0, so the subtotal is 0.
			total = number1 * number2;
			PdfPCell totalCell = new PdfPCell(new Phrase(numberFormat.format(total), fontSmall));

			subjectCell.setPaddingLeft(15f);
			subjectCell.setPaddingBottom(8f);
			subjectCell.setPaddingTop(5f);
			subjectCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			subjectCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			qtdCell.setPaddingBottom(8f);
			qtdCell.setPaddingTop(5f);
			qtdCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			qtdCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			valueCell.setPaddingBottom(8f);
			valueCell.setPaddingTop(5f);
			valueCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			valueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			totalCell.setPaddingBottom(8f);
			totalCell.setPaddingTop(5f);
			totalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			totalCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			subjectCell.setBorderWidth(2f);
			qtdCell.setBorderWidth(2f);
			valueCell.setBorderWidth(2f);
			totalCell.setBorderWidth(2f);
			subjectCell.setBorderColor(colorPageWhite);
			qtdCell.setBorderColor(colorPageWhite);
			valueCell.setBorderColor(colorPageWhite);
			totalCell.setBorderColor(colorPageWhite);

			// index is the answer's 1-based position, so the row colors alternate by position:
			// even positions silver, odd positions pale gray.
			if (index % 2 == 0){
				subjectCell.setBackgroundColor(colorSilver);
				qtdCell.setBackgroundColor(colorSilver);
				valueCell.setBackgroundColor(colorSilver);
				totalCell.setBackgroundColor(colorSilver);

			} else {
				subjectCell.setBackgroundColor(colorPaleGray);
				qtdCell.setBackgroundColor(colorPaleGray);
				valueCell.setBackgroundColor(colorPaleGray);
				totalCell.setBackgroundColor(colorPaleGray);
			}

			table.addCell(subjectCell);
			table.addCell(qtdCell);
			table.addCell(valueCell);
			table.addCell(totalCell);

		} catch (Exception e){
			Logger.log(getClass().getName(), "Error to add table line1");
		}
        return total;
	}

	/**
	 * Picks how to print an answer from its type string. List, picture/signature and audio types
	 * are matched by substring. Other types are checked as a JSON options array, then as boolean,
	 * time, datetime or date, and anything else is printed as raw text.
	 */
	private void addAnswer(Document pdfDocument, String answerType, String answer){
		if (answerType.contains("zfList")){
			addListAnswer(pdfDocument, answer);
		} else if (answerType.contains("picture") || answerType.contains("signature")) {
			addPhoto(pdfDocument, answer, answerType.contains("signature"));

		} else if (answerType.contains("audio")) {
			addAudioPlaceholder(pdfDocument);

		} else {
			boolean isList = false;
			try {
				Logger.log("DorianVisitService", "type: " + answerType);
				// A type that parses as a JSON array is an options list, and the chosen answer is
				// printed as it is. For any other type, the parse fails and is logged, and the
				// type names are checked next.
				new JSONArray(answerType);

				isList = true;
			} catch (JSONException e) {
				Logger.log(getClass().getSimpleName(), "Error to get options from type");
				Logger.logException(e);
			}

			if (!isList){
				// Removing quotes, brackets and commas lets a quoted type such as "\"date\"" match
				// the plain type names below.
				answerType = answerType.replace("\"", "").replace("[", "").replace("]", "").replace(",", "");

				if (answerType.equalsIgnoreCase("boolean")){
					// Only the exact answer "1" prints yes. Any other value prints no.
					addTextLine(pdfDocument, ((answer.equalsIgnoreCase("1")) ? context.getString(R.string.yes) : context.getString(R.string.no)));
					return ;

				} else if (answerType.equalsIgnoreCase("time")) {
					Date time = new Date();
					// Time-based answers are stored as epoch seconds. A value that is not a whole
					// number throws NumberFormatException to the caller, which the no-answers
					// branch of addQuizzes catches.
					time.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
					addTextLine(pdfDocument, timeFormat.format(time));
					return ;

				} else if (answerType.equalsIgnoreCase("datetime")){
					Date time = new Date();
					time.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
					addTextLine(pdfDocument, dateFormat.format(time) + " - " + timeFormat.format(time));
					return ;

				} else if (answerType.equalsIgnoreCase("date")) {
					Date time = new Date();
					time.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
					addTextLine(pdfDocument, dateFormat.format(time));
					return ;
				}
			}
			addTextLine(pdfDocument, answer);
		}
	}

	/**
	 * Prints a list answer as "code - title" from its JSON object. Empty or unparsable answers add
	 * nothing.
	 */
	private void addListAnswer(Document pdfDocument, String answer){
		if (TextUtils.isEmpty(answer)){
			return ;
		}
		try {
			JSONObject json = new JSONObject(answer);
			String description = "";
			if (json.has("code")){
				description = json.getString("code") + " - ";
			}
			if (json.has("title")){
				description += json.getString("title");
			}
			addTextLine(pdfDocument, description);

		} catch (Exception e){
			Logger.log(getClass().getName(), "Error to load list item answer!");
		}
	}

	/**
	 * A full-width blue bar with white text that marks each section: summary, photos and details.
	 */
	private void addSectionTitle(Document pdfDocument, String quizTitle) {
		try {
			PdfPTable quizTitleTable = new PdfPTable(1);
			quizTitleTable.setSpacingBefore(15f);
			quizTitleTable.setWidthPercentage(100f);
			PdfPCell quizTitleCell = new PdfPCell(new Paragraph(quizTitle, fontSectionWhite));
			quizTitleCell.setBackgroundColor(colorBlue);
			quizTitleCell.setBorder(Rectangle.NO_BORDER);
			quizTitleCell.setFixedHeight(25f);
			quizTitleCell.setPaddingTop(3f);
			quizTitleCell.setPaddingLeft(10f);
			quizTitleTable.addCell(quizTitleCell);
			pdfDocument.add(quizTitleTable);

		} catch (DocumentException e) {
			Logger.log(getClass().getName(), "Error to add title do pdf document!");
		}
	}

	/**
	 * Audio cannot be embedded, so a centered "audio" label on a colored box takes its place. It
	 * is 30% of the page width and indented 15 points.
	 */
	private void addAudioPlaceholder(Document pdfDocument){
		try {
			float y = 10f, fixedHeight = 40f;
			PdfPCell audioCell = new PdfPCell(new Paragraph(context.getString(R.string.audio)));
			audioCell.setBorder(Rectangle.NO_BORDER);
			audioCell.setFixedHeight(fixedHeight);
			// ContextCompat.getColor returns an ARGB int. Passing true to Color keeps that alpha
			// byte instead of forcing the color to be opaque.
			audioCell.setBackgroundColor(new Color(ContextCompat.getColor(this.context, R.color.audio_bg_pdf), true));
			audioCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			audioCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			PdfPTable imageTable = new PdfPTable(1);
			imageTable.setSpacingBefore(y);
			imageTable.setWidthPercentage(30f);
			imageTable.setHorizontalAlignment(Rectangle.NO_BORDER);

			imageTable.addCell(audioCell);

			Paragraph summary = new Paragraph();
			summary.setIndentationLeft(15f);
			summary.add(imageTable);

			pdfDocument.add(summary);

		} catch (DocumentException e) {
			Logger.log(getClass().getName(), "Error to add title do pdf document!");
		}
	}

	/**
	 * Embeds a picture or signature answer stored as a file for this user. Nothing is added when
	 * the answer is empty or the file does not exist. isBitmap is true for signatures.
	 */
	private void addPhoto(Document pdfDocument, String answer,  boolean isBitmap) {
		if (TextUtils.isEmpty(answer)){
			return ;
		}
		// Only the last path segment is kept, with a leading slash. For example, "x/y/photo.png"
		// becomes "/photo.png", and "photo.png" becomes "/photo.png".
		String fileName = answer.lastIndexOf("/") >= 0 ? answer.substring(answer.lastIndexOf("/")) : "/" + answer;

		File photoFile = DiskUtil.getOrCreateFile(context, "" + user.getId(), fileName);
		if (!photoFile.exists()){
			return ;
		}

		// signatures are laid out landscape, pictures portrait
		int width = isBitmap ? 140 : 75;
		int height = isBitmap ? 75 : 140;

		try {
			// The bitmap is loaded with the same 140 limit for both kinds, and scaleToFit then
			// applies the final box chosen above.
			Bitmap bitmap = CommonUtils.loadScaledBitmap(photoFile.getPath(), 140);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
			byte[] imageInByte = baos.toByteArray();
			Image picture = Image.getInstance(imageInByte);
			picture.scaleToFit(width, height);

			PdfPCell pictureCell = new PdfPCell(picture, false);

			pictureCell.setBorder(Rectangle.NO_BORDER);
			pictureCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			pictureCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pictureCell.setPaddingTop(5f);
			pictureCell.setPaddingLeft(13f);

			PdfPTable pictureTable = new PdfPTable(1);
			pictureTable.setSpacingBefore(10f);
			pictureTable.setWidthPercentage(100f);

			pictureTable.addCell(pictureCell);
			pdfDocument.add(pictureTable);

			Logger.log("DorianPDFIMages", "addPDFPhotoVisit()");

		} catch (Exception e){
			Logger.log(getClass().getName(), "Error to add Image on PDF File!");
			Logger.logException(e);
		}

	}

	/**
	 * Prints one line of fontSmall text indented 19 points. The fixed 22-point height fits a
	 * single line.
	 */
	private void addTextLine(Document pdfDocument, String text){
		try {
			PdfPTable tableAux = new PdfPTable(1);
			tableAux.setSpacingBefore(4f);
			tableAux.setWidthPercentage(100f);

			PdfPCell cellAux = new PdfPCell(new Paragraph(text, fontSmall));

			cellAux.setBorder(Rectangle.NO_BORDER);
			cellAux.setFixedHeight(22f);
			cellAux.setPaddingTop(2f);
			cellAux.setPaddingLeft(19f);

			tableAux.addCell(cellAux);

			pdfDocument.add(tableAux);
		} catch (DocumentException e){
			Logger.log(getClass().getName(), "Error to add title do pdf document!");
		}
	}

	/**
	 * Collects the paths of existing image files listed under
	 * payload[key].imagesAttached[*].fileName. Entries without a fileName, or whose file is
	 * missing, are skipped. If an exception occurs, the paths gathered so far are returned.
	 */
	private ArrayList<String> loadImagePaths(JSONObject json, String key){
		ArrayList<String> selectedImages = new ArrayList<>();
		JSONObject jsonObject = null;
		File imageFile = null;
		try {
			if (json.has(key)){
				// The value is read as a string and parsed again, so this works whether the
				// payload stores the section as a nested object or as JSON text.
				jsonObject = new JSONObject(json.getString(key));

				if (jsonObject.has("imagesAttached")){
					JSONArray jsonImages = jsonObject.getJSONArray("imagesAttached");

					if (jsonImages != null && jsonImages.length() > 0){
						JSONObject photo = null;

						int total = jsonImages.length();
						for(int i = 0; i < total; i++){
							photo = jsonImages.getJSONObject(i);

							if ((photo != null) && photo.has("fileName")){
								String fileString = photo.getString("fileName");

								// The file name is reduced to its last segment, as in addPhoto, so
								// files are found in this user's storage whatever path was
								// recorded.
								fileString = fileString.lastIndexOf("/") >= 0 ? fileString.substring(fileString.lastIndexOf("/")) : "/" + fileString;

								imageFile = DiskUtil.getOrCreateFile(context, ""+user.getId(), fileString);
								if (imageFile.exists()){
									selectedImages.add(imageFile.getPath());
								}
							}
						 }
					   }
				    }
			 }

		} catch (Exception e){
			Logger.log(getClass().getName(), "Error load visit images()");
		}

		return selectedImages;
	}

    /**
     * A page event that draws the footer at the end of each page: an orange rule across the full
     * width, then the app logo, the upper-case app name, and the page number.
     */
    static final class PdfPageFooter extends PdfPageEventHelper {

        private Font pageNumberFont;
        private Font titleFont;
        private String pageNumberLabel;
        private String companyName;
        private Image logo;

        /**
         * Labels and the logo are prepared once here, so onEndPage only builds cells. titleFont is
         * used for the app name and pageNumberFont for the page number.
         */
        public PdfPageFooter(Context context, Font titleFont, Font pageNumberFont) {
            this.titleFont = titleFont;
            this.pageNumberFont = pageNumberFont;
            this.pageNumberLabel = context.getString(R.string.page_number);
            this.companyName = GeneralHelper.getAppName(context).toUpperCase();

            try {
				// The launcher icon is re-encoded as PNG and scaled to 15×15 points for the
				// footer.
				BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.launcher));
				Bitmap bitmap = drawable.getBitmap();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);

				logo = Image.getInstance(baos.toByteArray());
				logo.scaleToFit(15f,15f);

			} catch (BadElementException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
				e.printStackTrace();
			}
        }

        @Override
        public final void onEndPage(PdfWriter writer, Document document) {
            PdfPTable footerTable = new PdfPTable(3);
            // 523 points is the A4 width of 595 minus the 36-point left and right margins. A fixed
            // total width is required for writeSelectedRows, which draws outside the normal flow.
            footerTable.setTotalWidth(523f);
            try {
				// A 6:6:2 split of 523 points gives about 224, 224 and 75 points for the logo, the
				// name and the page number.
				footerTable.setWidths(new float[] {6, 6, 2});

            } catch (DocumentException e) {
                e.printStackTrace();
            }

			// Like the header's orange rule, this empty cell spans all three columns so its top
			// border draws a line across the footer.
			PdfPCell footerLine = new PdfPCell(new Phrase(""));
			footerLine.setColspan(3);
			footerLine.setFixedHeight(5f);
			footerLine.setUseVariableBorders(true);
			footerLine.setBorder(Rectangle.TOP);
			footerLine.setBorderColorTop(colorOrange);
			footerLine.setBorderWidthTop(3f);
			footerTable.addCell(footerLine);

			PdfPCell iconCell = new PdfPCell(logo, false);
			iconCell.setBorder(Rectangle.NO_BORDER);
			iconCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			iconCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			iconCell.setPaddingTop(5f);
			footerTable.addCell(iconCell);

			PdfPCell titleCell = new PdfPCell(new Phrase(companyName, titleFont));
			titleCell.setBorder(Rectangle.NO_BORDER);
            titleCell.setFixedHeight(20f);
			titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            titleCell.setPaddingLeft(5f);
            titleCell.setPaddingTop(4f);
            footerTable.addCell(titleCell);

            // pageNumberLabel is used as a format string with the current page number as its only
            // argument.
            PdfPCell footerCell = new PdfPCell(new Phrase(String.format(pageNumberLabel, Integer.valueOf(writer.getPageNumber())), pageNumberFont));
            footerCell.setBorder(Rectangle.NO_BORDER);
            footerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            footerCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            footerCell.setPaddingRight(10f);
            footerTable.addCell(footerCell);

			// The rows are drawn on the direct content with their top-left corner at x = 36, y =
			// 64, inside the 72-point bottom margin, so they never overlap body content.
			footerTable.writeSelectedRows(0, -1, 0, -1, 36f, 64f, writer.getDirectContent());
        }

    }
}
