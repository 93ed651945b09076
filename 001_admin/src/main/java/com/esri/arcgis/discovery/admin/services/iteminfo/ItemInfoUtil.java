/*
 * Copies descriptive fields between an XML metadata document and a service item-info object, in
 * both directions, and carries a Base64 thumbnail along with them. updateItemInfo reads text from
 * chosen child elements, falling back through other element names, and merges the collected map
 * into the item info. It then calls updateItemInfoThumbnail to decode the embedded image and set
 * the item's thumbnail data, format and file name. updateMetaData goes the other way: it writes
 * item-info JSON values into elements under one container below the document root, then calls
 * updateMetadataThumbnail to read a thumbnail file from the service directory and embed it as
 * Base64. Element names and JSON keys all come from the lookupStrings table that the static
 * initializer fills at class load, and exceptions inside the public methods are rethrown wrapped
 * in AdminException.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemInfoUtil
{
	/**
	 * Element names and JSON keys, addressed by fixed positions in the methods below; the static
	 * initializer fills it once, and the methods here only read from it.
	 */
	private static final String[] lookupStrings;

	// Decodes the XOR-encoded lookup strings one after another
	static
	{
		// Has 49 slots, and the initializer writes them one at a time in a fixed order from slot 0
		// to slot 48.
		String[] strings = new String[49];
		String[] target = strings;
		int index = 0;
		String encoded = "";
		// Step starts at -1, so the first finished string lands in the default case, which stores
		// slot 0 and sets index 1 and step 0. Each later case stores its slot and advances both by
		// one, until step 47 stores slot 48 and publishes the array.
		int step = -1;
		outer:
		while (true)
		{
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int remaining = length;
			char[] buffer = chars;
			int decodeDone;
			// A one-character input starts by transforming its character; longer inputs start at
			// the completion check, which then hands control to the transform.
			if (length == 1)
			{
				decodeDone = 0;
			}
			else
			{
				decodeDone = 1;
			}
			while (true)
			{
				if (decodeDone == 0)
				{
					char[] work = buffer;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						// The key cycles through five fixed values by position modulo 5, so
						// characters at positions 0, 5 and 10 all use the first key.
						switch (pos % 5)
						{
							case 0:
								key = 122;
								break;
							case 1:
								key = 53;
								break;
							case 2:
								key = 61;
								break;
							case 3:
								key = 65;
								break;
							default:
								key = 90;
								break;
						}
						// The character is replaced in place in the shared buffer, so once pos
						// reaches the length the buffer holds the finished text.
						work[at] = (char) (ch ^ key);
						pos++;
						// Remaining is the input length; when it is nonzero the loop exits after a
						// single character, so decoding alternates one character with one
						// completion check.
						if (remaining != 0)
						{
							break;
						}
						work = buffer;
						at = remaining;
					}
					decodeDone = 1;
					continue;
				}
				// Pos counts the characters transformed so far; once it reaches the length the
				// buffer is turned into a String and filed.
				if (remaining <= pos)
				{
					// Interning makes each stored name the canonical String instance for its text.
					String decoded = new String(buffer).intern();
					switch (currentStep)
					{
						case 0:
							target[index] = decoded;
							target = strings;
							index = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[index] = decoded;
							target = strings;
							index = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							target[index] = decoded;
							target = strings;
							index = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							target[index] = decoded;
							target = strings;
							index = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							target[index] = decoded;
							target = strings;
							index = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							target[index] = decoded;
							target = strings;
							index = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							target[index] = decoded;
							target = strings;
							index = 8;
							encoded = "";
							step = 7;
							continue outer;
						case 7:
							target[index] = decoded;
							target = strings;
							index = 9;
							encoded = "";
							step = 8;
							continue outer;
						case 8:
							target[index] = decoded;
							target = strings;
							index = 10;
							encoded = "";
							step = 9;
							continue outer;
						case 9:
							target[index] = decoded;
							target = strings;
							index = 11;
							encoded = "";
							step = 10;
							continue outer;
						case 10:
							target[index] = decoded;
							target = strings;
							index = 12;
							encoded = "";
							step = 11;
							continue outer;
						case 11:
							target[index] = decoded;
							target = strings;
							index = 13;
							encoded = "";
							step = 12;
							continue outer;
						case 12:
							target[index] = decoded;
							target = strings;
							index = 14;
							encoded = "";
							step = 13;
							continue outer;
						case 13:
							target[index] = decoded;
							target = strings;
							index = 15;
							encoded = "";
							step = 14;
							continue outer;
						case 14:
							target[index] = decoded;
							target = strings;
							index = 16;
							encoded = "";
							step = 15;
							continue outer;
						case 15:
							target[index] = decoded;
							target = strings;
							index = 17;
							encoded = "";
							step = 16;
							continue outer;
						case 16:
							target[index] = decoded;
							target = strings;
							index = 18;
							encoded = "";
							step = 17;
							continue outer;
						case 17:
							target[index] = decoded;
							target = strings;
							index = 19;
							encoded = "";
							step = 18;
							continue outer;
						case 18:
							target[index] = decoded;
							target = strings;
							index = 20;
							encoded = "";
							step = 19;
							continue outer;
						case 19:
							target[index] = decoded;
							target = strings;
							index = 21;
							encoded = "";
							step = 20;
							continue outer;
						case 20:
							target[index] = decoded;
							target = strings;
							index = 22;
							encoded = "";
							step = 21;
							continue outer;
						case 21:
							target[index] = decoded;
							target = strings;
							index = 23;
							encoded = "";
							step = 22;
							continue outer;
						case 22:
							target[index] = decoded;
							target = strings;
							index = 24;
							encoded = "";
							step = 23;
							continue outer;
						case 23:
							target[index] = decoded;
							target = strings;
							index = 25;
							encoded = "";
							step = 24;
							continue outer;
						case 24:
							target[index] = decoded;
							target = strings;
							index = 26;
							encoded = "";
							step = 25;
							continue outer;
						case 25:
							target[index] = decoded;
							target = strings;
							index = 27;
							encoded = "";
							step = 26;
							continue outer;
						case 26:
							target[index] = decoded;
							target = strings;
							index = 28;
							encoded = "";
							step = 27;
							continue outer;
						case 27:
							target[index] = decoded;
							target = strings;
							index = 29;
							encoded = "";
							step = 28;
							continue outer;
						case 28:
							target[index] = decoded;
							target = strings;
							index = 30;
							encoded = "";
							step = 29;
							continue outer;
						case 29:
							target[index] = decoded;
							target = strings;
							index = 31;
							encoded = "";
							step = 30;
							continue outer;
						case 30:
							target[index] = decoded;
							target = strings;
							index = 32;
							encoded = "";
							step = 31;
							continue outer;
						case 31:
							target[index] = decoded;
							target = strings;
							index = 33;
							encoded = "";
							step = 32;
							continue outer;
						case 32:
							target[index] = decoded;
							target = strings;
							index = 34;
							encoded = "";
							step = 33;
							continue outer;
						case 33:
							target[index] = decoded;
							target = strings;
							index = 35;
							encoded = "";
							step = 34;
							continue outer;
						case 34:
							target[index] = decoded;
							target = strings;
							index = 36;
							encoded = "";
							step = 35;
							continue outer;
						case 35:
							target[index] = decoded;
							target = strings;
							index = 37;
							encoded = "";
							step = 36;
							continue outer;
						case 36:
							target[index] = decoded;
							target = strings;
							index = 38;
							encoded = "";
							step = 37;
							continue outer;
						case 37:
							target[index] = decoded;
							target = strings;
							index = 39;
							encoded = "";
							step = 38;
							continue outer;
						case 38:
							target[index] = decoded;
							target = strings;
							index = 40;
							encoded = "";
							step = 39;
							continue outer;
						case 39:
							target[index] = decoded;
							target = strings;
							index = 41;
							encoded = "";
							step = 40;
							continue outer;
						case 40:
							target[index] = decoded;
							target = strings;
							index = 42;
							encoded = "";
							step = 41;
							continue outer;
						case 41:
							target[index] = decoded;
							target = strings;
							index = 43;
							encoded = "";
							step = 42;
							continue outer;
						case 42:
							target[index] = decoded;
							target = strings;
							index = 44;
							encoded = "";
							step = 43;
							continue outer;
						case 43:
							target[index] = decoded;
							target = strings;
							index = 45;
							encoded = "";
							step = 44;
							continue outer;
						case 44:
							target[index] = decoded;
							target = strings;
							index = 46;
							encoded = "";
							step = 45;
							continue outer;
						case 45:
							target[index] = decoded;
							target = strings;
							index = 47;
							encoded = "";
							step = 46;
							continue outer;
						case 46:
							target[index] = decoded;
							target = strings;
							index = 48;
							encoded = "";
							step = 47;
							continue outer;
						case 47:
							target[index] = decoded;
							// Only this case assigns the final field, and it also leaves the outer
							// loop, so the table is published exactly once with all 49 slots
							// written.
							lookupStrings = strings;
							break outer;
						default:
							target[index] = decoded;
							target = strings;
							index = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				// Not finished yet, so the next pass transforms one more character.
				decodeDone = 0;
			}
		}
	}

	/**
	 * Builds a key/value map from the metadata's text and merges it into the item info, then
	 * refreshes the thumbnail from the same metadata. Each text field takes the first non-blank
	 * element among its fallback names; a field found nowhere is left out of the map. The two
	 * numeric fields are always put, defaulting to 0.0.
	 */
	public static void updateItemInfo(Metadata metadata, ServiceItemInfo itemInfo)
			throws AdminException
	{
		int flag = ServiceItemInfo.counter;
		try
		{
			Map values = new HashMap();
			Document document = metadata.getDocument();
			String firstText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[40], true);
			// A missing or blank first choice falls back to a second element name.
			if ((firstText == null) || (firstText.length() == 0))
				firstText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[43], true);
			if ((firstText != null) && (firstText.length() > 0))
				values.put(lookupStrings[21], firstText);
			String secondText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[38], true);
			if ((secondText == null) || (secondText.length() == 0))
			{
				secondText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[35], true);
				if ((secondText == null) || (secondText.length() == 0))
					secondText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[27], true);
			}
			// The same text is stored under two separate keys.
			if ((secondText != null) && (secondText.length() > 0))
			{
				values.put(lookupStrings[13], secondText);
				values.put(lookupStrings[42], secondText);
			}
			String thirdText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[34], true);
			if ((thirdText == null) || (thirdText.length() == 0))
			{
				thirdText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[39], true);
				if ((thirdText == null) || (thirdText.length() == 0))
					thirdText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[27], true);
			}
			if ((thirdText != null) && (thirdText.length() > 0))
				values.put(lookupStrings[10], thirdText);
			String firstNumberText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[29], true);
			if ((firstNumberText == null) || (firstNumberText.length() == 0))
			{
				firstNumberText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[44], true);
				if ((firstNumberText == null) || (firstNumberText.length() == 0))
					firstNumberText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[45], true);
				if ((firstNumberText == null) || (firstNumberText.length() == 0))
					firstNumberText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[33], true);
			}
			// Double.parseDouble throws on null as well as on malformed text, and both are
			// swallowed, so for example "abc" or a missing element yields 0.0 and the key is still
			// written.
			double firstNumber = 0.0D;
			try
			{
				firstNumber = Double.parseDouble(firstNumberText);
			}
			catch(Exception ignored)
			{
			}
			values.put(lookupStrings[46], Double.valueOf(firstNumber));
			// Unlike the first number, this one has no fallback element names.
			String secondNumberText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[31], true);
			double secondNumber = 0.0D;
			try
			{
				secondNumber = Double.parseDouble(secondNumberText);
			}
			catch(Exception ignored)
			{
			}
			values.put(lookupStrings[28], Double.valueOf(secondNumber));
			// Collects the text of every matching child of the root element, so repeated elements
			// become multiple entries in order.
			List textList = XMLUtil.getTextContentOfChildElements(document.getDocumentElement(),
					lookupStrings[36]);
			if ((textList == null) || (textList.isEmpty()))
			{
				textList = XMLUtil.getTextContentOfChildElements(document.getDocumentElement(),
						lookupStrings[47]);
				if ((textList == null) || (textList.isEmpty()))
					textList = XMLUtil.getTextContentOfChildElements(document.getDocumentElement(),
							lookupStrings[37]);
				// The extra list from slot 30 is appended only when the primary name gave nothing
				// and one of the two fallback names did.
				if ((textList != null) && (!textList.isEmpty()))
				{
					List extraTextList = XMLUtil.getTextContentOfChildElements(document.getDocumentElement(),
							lookupStrings[30]);
					if ((extraTextList != null) && (!extraTextList.isEmpty()))
						textList.addAll(extraTextList);
				}
			}
			if ((textList != null) && (textList.size() > 0))
				values.put(lookupStrings[24], JSONUtil.toStringJsonArray(textList));
			String sixthText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[41], true);
			if ((sixthText != null) && (sixthText.length() > 0))
				values.put(lookupStrings[19], sixthText);
			String seventhText = XMLUtil.getTextContentOfChildElement(document, lookupStrings[32], true);
			if ((seventhText != null) && (seventhText.length() > 0))
				values.put(lookupStrings[16], seventhText);
			// Merging comes before the thumbnail step, which reads the item's JSON and then sets
			// the thumbnail fields on the same item.
			itemInfo.merge(values);
			updateItemInfoThumbnail(metadata, itemInfo);
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
		if (flag != 0)
			AgsadminLogCode.toggleFlag = !AgsadminLogCode.toggleFlag;
	}

	/**
	 * Writes the item info's values into the metadata document and then embeds the thumbnail. It
	 * returns without changes if the item info, its JSON, the metadata or its document is null.
	 * serviceDirPath is used only to locate the thumbnail file.
	 */
	public static void updateMetaData(Metadata metadata, ServiceItemInfo itemInfo, String serviceDirPath)
			throws AdminException
	{
		int flag = ServiceItemInfo.counter;
		try
		{
			if ((itemInfo != null) && (itemInfo.toJSON() != null))
			{
				JSONObject json = itemInfo.toJSON();
				if (json == null)
					return;
				if (metadata == null)
					return;
				Document document = metadata.getDocument();
				if (document == null)
					return;
				String firstValue = null;
				String secondValue = null;
				String thirdValue = null;
				String fourthValue = null;
				String fifthValue = null;
				Collection listValues = null;
				// Keys are matched case-insensitively, so if two keys differ only in case, the one
				// iterated later overwrites the value taken earlier.
				Iterator keyIterator = json.keys();
				while (keyIterator.hasNext())
				{
					String key = ((String) keyIterator.next()).toString();
					Object value = json.get(key);
					matched:
					{
						if (key.equalsIgnoreCase(lookupStrings[21]))
						{
							// A null value becomes an empty string, and the non-empty checks below
							// then skip it, so a null never clears an existing element.
							firstValue = value == null ? "" : value.toString();
							if (flag == 0)
								break matched;
						}
						if (key.equalsIgnoreCase(lookupStrings[24]))
						{
							// The list key's value is cast to JSONArray; any other type throws
							// ClassCastException, which reaches the caller as an AdminException.
							listValues = JSONUtil.fromStringJsonArray((JSONArray) value);
							if (flag == 0)
								break matched;
						}
						if (key.equalsIgnoreCase(lookupStrings[10]))
						{
							secondValue = value == null ? "" : value.toString();
							if (flag == 0)
								break matched;
						}
						if (key.equalsIgnoreCase(lookupStrings[13]))
						{
							thirdValue = value == null ? "" : value.toString();
							if (flag == 0)
								break matched;
						}
						if (key.equalsIgnoreCase(lookupStrings[19]))
						{
							fourthValue = value == null ? "" : value.toString();
							if (flag == 0)
								break matched;
						}
						if (key.equalsIgnoreCase(lookupStrings[16]))
							fifthValue = value == null ? "" : value.toString();
					}
					if (flag != 0)
						break;
				}
				// Finds or creates the container under the root element; every text value below is
				// written beneath it.
				Element rootElement = XMLUtil.getChildElement(document.getDocumentElement(), lookupStrings[15],
						false);
				if (rootElement == null)
					rootElement = XMLUtil.createChildElement(document.getDocumentElement(), lookupStrings[15], null);
				// The first value sits two levels down, container then slot 26 then slot 12, and
				// each missing level is created on demand.
				if ((firstValue != null) && (firstValue.length() > 0))
				{
					Element parentElement = XMLUtil.getChildElement(rootElement, lookupStrings[26], false);
					if (parentElement == null)
						parentElement = XMLUtil.createChildElement(rootElement, lookupStrings[26], null);
					Element valueElement = XMLUtil.getChildElement(parentElement, lookupStrings[12], false);
					if (valueElement == null)
					{
						valueElement = XMLUtil.createChildElement(parentElement, lookupStrings[12], firstValue);
						if (flag != 0)
							valueElement.setTextContent(firstValue);
					}
					else
					{
						valueElement.setTextContent(firstValue);
					}
				}
				// Find-or-create: an existing element has its text overwritten, and a missing one
				// is created already holding the value.
				if ((secondValue != null) && (secondValue.length() > 0))
				{
					Element valueElement = XMLUtil.getChildElement(rootElement, lookupStrings[23], false);
					if (valueElement == null)
					{
						valueElement = XMLUtil.createChildElement(rootElement, lookupStrings[23], secondValue);
						if (flag != 0)
							valueElement.setTextContent(secondValue);
					}
					else
					{
						valueElement.setTextContent(secondValue);
					}
				}
				if ((thirdValue != null) && (thirdValue.length() > 0))
				{
					Element valueElement = XMLUtil.getChildElement(rootElement, lookupStrings[20], false);
					if (valueElement == null)
					{
						valueElement = XMLUtil.createChildElement(rootElement, lookupStrings[20], thirdValue);
						if (flag != 0)
							valueElement.setTextContent(thirdValue);
					}
					else
					{
						valueElement.setTextContent(thirdValue);
					}
				}
				if ((fourthValue != null) && (fourthValue.length() > 0))
				{
					Element valueElement = XMLUtil.getChildElement(rootElement, lookupStrings[11], false);
					if (valueElement == null)
					{
						valueElement = XMLUtil.createChildElement(rootElement, lookupStrings[11], fourthValue);
						if (flag != 0)
							valueElement.setTextContent(fourthValue);
					}
					else
					{
						valueElement.setTextContent(fourthValue);
					}
				}
				// The existence check looks for slot 14 directly under the container, while
				// creation builds a chain of slots 18, 17 and 9 and puts the text in the innermost
				// element.
				if ((fifthValue != null) && (fifthValue.length() > 0))
				{
					Element valueElement = XMLUtil.getChildElement(rootElement, lookupStrings[14], false);
					if (valueElement == null)
					{
						Element outerElement = XMLUtil.createChildElement(rootElement, lookupStrings[18], null);
						Element middleElement = XMLUtil.createChildElement(outerElement, lookupStrings[17], null);
						Element innerElement = XMLUtil.createChildElement(middleElement, lookupStrings[9], null);
						innerElement.setTextContent(fifthValue);
						if (flag != 0)
							valueElement.setTextContent(fifthValue);
					}
					else
					{
						valueElement.setTextContent(fifthValue);
					}
				}
				// Replaces the list rather than appending to it: all existing item children go
				// first, then one child per value in iteration order, so existing [a, b] with
				// values [c] leaves only c.
				if ((listValues != null) && (!listValues.isEmpty()))
				{
					Element listElement = XMLUtil.getChildElement(rootElement, lookupStrings[25], false);
					if (listElement == null)
						listElement = XMLUtil.createChildElement(rootElement, lookupStrings[25], null);
					List existingElements = XMLUtil.getChildElements(listElement, lookupStrings[22]);
					if ((existingElements != null) && (existingElements.size() > 0))
					{
						Iterator existingIterator = existingElements.iterator();
						do
						{
							if (!existingIterator.hasNext())
								break;
							Element existingElement = (Element) existingIterator.next();
							listElement.removeChild(existingElement);
						}
						while (flag == 0);
					}
					Iterator valueIterator = listValues.iterator();
					do
					{
						if (!valueIterator.hasNext())
							break;
						String listValue = (String) valueIterator.next();
						XMLUtil.createChildElement(listElement, lookupStrings[22], listValue);
					}
					while (flag == 0);
				}
				// Runs last so the thumbnail is embedded into the document after the text fields
				// are written.
				metadata = updateMetadataThumbnail(metadata, itemInfo, serviceDirPath);
			}
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * Decodes the Base64 thumbnail held in a child of the root element, detects its image format
	 * from the bytes, and records the image stream, format name and a matching file name on the
	 * item info. It returns silently when the item, its JSON, the metadata, the document, the
	 * thumbnail element or its text is missing.
	 */
	public static void updateItemInfoThumbnail(Metadata metadata, ServiceItemInfo itemInfo)
			throws AdminException
	{
		int flag = ServiceItemInfo.counter;
		try
		{
			if ((itemInfo == null) || (itemInfo.toJSON() == null))
				return;
			JSONObject json = itemInfo.toJSON();
			if (json == null)
				return;
			if (metadata == null)
				return;
			Document document = metadata.getDocument();
			if (document == null)
				return;
			Element thumbnailElement = XMLUtil.getChildElement(document.getDocumentElement(), lookupStrings[48],
					false);
			if (thumbnailElement == null)
				return;
			String encodedThumbnail = thumbnailElement.getTextContent();
			if (encodedThumbnail == null)
				return;
			// The element text is turned into bytes with the platform default charset before
			// Base64 decoding.
			byte[] imageBytes = new Base64().decode(encodedThumbnail.getBytes());
			ByteArrayInputStream byteStream = new ByteArrayInputStream(imageBytes);
			MemoryCacheImageInputStream imageStream = new MemoryCacheImageInputStream(byteStream);
			// The format comes from ImageIO probing the decoded bytes, not from any file name; if
			// no reader recognises them the method fails with the THUMBNAIL_SAVE_FAIL message,
			// wrapped in AdminException.
			Iterator readers = ImageIO.getImageReaders(imageStream);
			if (!readers.hasNext())
				throw new Exception(AgsadminLogCode.THUMBNAIL_SAVE_FAIL.message());
			ImageReader imageReader = (ImageReader) readers.next();
			String imageFormat = imageReader.getFormatName();
			itemInfo.setThumbnailData(imageStream);
			itemInfo.setThumbNailImageFormat(imageFormat);
			String thumbFileName = itemInfo.getThumbnailFilename();
			resolved:
			{
				if (thumbFileName == null)
				{
					// With no existing name, one is built from slot 5 on both sides of a path
					// separator, followed by the detected format name.
					thumbFileName = lookupStrings[5] + File.separator + lookupStrings[5] + "" + imageFormat;
					if (flag == 0)
						break resolved;
				}
				int separatorIndex = thumbFileName.lastIndexOf("");
				if ((separatorIndex <= 0) || (separatorIndex == thumbFileName.length()))
				{
					thumbFileName = thumbFileName + "" + imageFormat;
					if (flag == 0)
						break resolved;
				}
				thumbFileName = thumbFileName.substring(0, separatorIndex) + "" + imageFormat;
			}
			// The derived name is stored back so that it matches the format just set.
			itemInfo.setThumbnailFilename(thumbFileName);
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * Reads the thumbnail file named in the item's JSON from a fixed subfolder of the service
	 * directory, converts it to one image format unless it already has one of two accepted
	 * extensions, and embeds it as Base64 in the metadata. It returns the given metadata untouched
	 * whenever a precondition fails, and otherwise returns a new Metadata wrapping the modified
	 * document.
	 */
	public static Metadata updateMetadataThumbnail(Metadata metadata, ServiceItemInfo itemInfo,
			String serviceDirpath)
			throws AdminException
	{
		try
		{
			if ((itemInfo == null) || (itemInfo.toJSON() == null))
				return metadata;
			JSONObject json = itemInfo.toJSON();
			if (json == null)
				return metadata;
			if (metadata == null)
				return metadata;
			Document document = metadata.getDocument();
			if (document == null)
				return metadata;
			// The JSON key in slot 5 must be present and non-empty, since it names the thumbnail
			// file.
			if ((!json.has(lookupStrings[5])) || (json.getString(lookupStrings[5]).length() == 0))
				return metadata;
			// java.io.File normalizes the doubled separator, so the path resolves to the file
			// directly inside the subfolder.
			String thumbnailPath = serviceDirpath + File.separator + lookupStrings[7] + File.separator + File.separator
					+ json.getString(lookupStrings[5]);
			File thumbnailFile = new File(thumbnailPath);
			File thumbnailFolder = new File(serviceDirpath + File.separator + lookupStrings[7]);
			// The name comes from item data and may hold segments such as "../x.png"; any file
			// whose canonical path falls outside the thumbnail folder is ignored.
			if (!isInsideFolder(thumbnailFolder, thumbnailFile))
				return metadata;
			if (!thumbnailFile.exists())
				return metadata;
			byte[] imageBytes = FileUtil.readFileAsBytes(thumbnailPath);
			if ((imageBytes == null) || (imageBytes.length == 0))
				return metadata;
			String extension = FileUtil.getFileExtension(thumbnailPath);
			if (extension == null)
				return metadata;
			// Files whose extension matches slot 3 or slot 4 are embedded as read, and any other
			// extension is re-encoded into the slot 3 format. If ImageIO cannot read the bytes,
			// read returns null and write throws, which surfaces as an AdminException.
			if ((extension != null) && (!extension.equalsIgnoreCase(lookupStrings[3])) && (!extension
					.equalsIgnoreCase(lookupStrings[4])))
			{
				ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
				MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(outputBytes);
				ImageIO.write(ImageIO.read(new ByteArrayInputStream(imageBytes)), lookupStrings[3],
						imageOutput);
				imageBytes = outputBytes.toByteArray();
			}
			byte[] encodedBytes = new Base64().encode(imageBytes);
			if ((encodedBytes != null) && (encodedBytes.length > 0))
			{
				// Find-or-create chain of slots 2, 6 and 1 under the root; the outer element is
				// built detached and then appended to the root.
				Element outerElement = XMLUtil.getChildElement(document.getDocumentElement(),
						lookupStrings[2], false);
				if (outerElement == null)
				{
					outerElement = XMLUtil.createElement(document, lookupStrings[2], null);
					document.getDocumentElement().appendChild(outerElement);
				}
				Element middleElement = XMLUtil.getChildElement(outerElement, lookupStrings[6], false);
				if (middleElement == null)
					middleElement = XMLUtil.createChildElement(outerElement, lookupStrings[6], null);
				Element dataElement = XMLUtil.getChildElement(middleElement, lookupStrings[1], false);
				if (dataElement == null)
					dataElement = XMLUtil.createChildElement(middleElement, lookupStrings[1], null);
				// Both the attribute and the text are overwritten, so repeated calls replace the
				// embedded image instead of adding another.
				dataElement.setAttribute(lookupStrings[0], lookupStrings[8]);
				dataElement.setTextContent(new String(encodedBytes));
			}
			// The returned Metadata wraps the same Document that was just modified.
			metadata = new Metadata(document);
			return metadata;
		}
		catch(Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * Checks containment by canonical paths, which resolves ".." segments and symbolic links
	 * before comparing. A separator is appended to the folder path so that a sibling folder
	 * sharing a prefix, such as "thumbs2" against "thumbs", does not count as inside, and the
	 * folder itself is not inside itself. Failures to canonicalize throw IOException, which the
	 * caller's catch wraps in AdminException.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		return filePath.startsWith(folderPath);
	}
}
