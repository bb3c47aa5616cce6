/*
 * Builds a PDF 1.3 file where each page holds one JPEG image scaled to fit and centered.
 * addImageFile decodes an image only to learn its size and color kind. addImage then prepares that
 * page's object text and records each object's byte offset for the xref table; the JPEG bytes are
 * copied only when writeDocument runs. save calls finishDocument, which builds the page tree,
 * catalog, xref and trailer, then writeDocument streams header, each image with its objects, and
 * trailer to the output and closes it. The default locale is forced to English from construction
 * until the document is finished.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

/*
 * Writes JPEG image files as the pages of a PDF document.
 */
public class PdfWriter
{
    /**
     * One queued page, kept in a singly linked list in the order added; beforeData holds the image
     * object text up to "stream", afterData everything written after the JPEG bytes.
     */
    class ImageEntry
    {
        ImageEntry next;
        String filePath;
        int width;
        int height;
        int byteLength;
        byte beforeData[] = new byte[256];
        byte afterData[] = new byte[512];
        /**
         * Object number of this page's page object, listed in the Kids array of the page tree.
         */
        int objectNumber;

        public ImageEntry()
        {
        }
    }

    final int maxImages = 256;
    final int maxRecordSize = 512;
    final int maxStringSize = 256;
    final int noObjectNumber = -1;
    final int pointsPerInch = 72;
    final int pageMargin = 20;
    final int channelCount = 3;
    final int sizeFieldCount = 5;
    final int maxPageCount = 10;
    /**
     * Slots for object 0, object 1, the catalog and five objects per image: with 256 images the
     * catalog is object 1282, which fits in 1283 slots.
     */
    final int xrefCapacity = maxImages*5+3;
    final int headerBufferSize = 64;
    final int trailerBufferSize = 28476;

    private ImageEntry firstImage;
    private ImageEntry lastImage;
    private int imageCount;

    private int pageWidth;
    private int pageHeight;

    /**
     * Running offset of the next byte writeDocument will emit; each xref entry takes it as its
     * object's start.
     */
    private int byteOffset;
    private int imageIndex;
    /**
     * Object 1 is kept for the page tree written last, so the first image object is 2.
     */
    private int nextObjectNumber;

    private byte bufferHeader[] = new byte[headerBufferSize];
    private byte bufferTrailer[] = new byte[trailerBufferSize];
    private String bufferXrefString[] = new String[xrefCapacity];

    OutputStream output;

    Locale originalLocale;

    public PdfWriter(float widthInInch, float heightInInch, OutputStream outputStream)
    {
        output = outputStream;

        initDocument(widthInInch, heightInInch);
    }

    private Boolean addImage(int imageWidth, int imageHeight, String filePath, Boolean isRGB)
    {
        // Write the image information.
        ImageEntry imageEntry = new ImageEntry();

        // At 256 images the call returns false without changing any writer state.
        if (imageCount >= maxImages)
            return false;
        imageEntry.width = imageWidth;
        imageEntry.height = imageHeight;

        File imageFile = new File(filePath);
        // The JPEG is embedded unchanged, so its file size becomes the stream Length.
        imageEntry.byteLength = (int) imageFile.length();
        imageEntry.filePath = filePath;
        imageEntry.next = null;

        int xmargin = 0;
        int ymargin = 0;
        // Compares aspect ratios by cross-multiplying; a wider image fills the page width and is
        // centered vertically. E.g. a 612x792 page and a 4000x3000 image give ymargin (792 -
        // 459)/2 = 166 and xmargin 0.
        if (imageEntry.width * pageHeight > imageEntry.height * pageWidth)
        {
            ymargin = (pageHeight - (pageWidth * imageEntry.height) / imageEntry.width)/2;
        }
        else
        {
            xmargin = (pageWidth - (pageHeight * imageEntry.width) / imageEntry.height)/2;
        }

        // Write image object
        addXrefEntry(noObjectNumber, byteOffset, 'n');
        int imageObject = nextObjectNumber;
        String info = String.format("\r\n%d 0 obj\r\n" +
                        "<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\n" +
                        "stream\r\n",
                nextObjectNumber,
                isRGB ? "DeviceRGB" : "DeviceGray",
                imageEntry.width, imageEntry.height,
                imageEntry.byteLength);

        imageEntry.beforeData = info.getBytes();
        // 21 is the length of the stream terminator written before the page object.
        byteOffset += imageEntry.beforeData.length + imageEntry.byteLength + 21;
        nextObjectNumber++;

        // Write page object
        addXrefEntry(noObjectNumber, byteOffset, 'n');
        // The page points to its contents at page+1 and its resources at page+3, matching the
        // order the objects are made below; the assignment in the argument list also stores the
        // page number in the entry.
        String page = String.format("%d 0 obj\r\n" +
                        "<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\n" +
                        "endobj\r\n",
                imageEntry.objectNumber = nextObjectNumber,
                pageWidth,
                pageHeight,
                nextObjectNumber+1,
                nextObjectNumber+3);
        // Everything after the JPEG data is gathered into one string, starting with the terminator
        // of the image stream.
        info = "\r\nendstream\r\nendobj\r\n" + page;
        // The text is plain ASCII, so character counts equal byte counts for the offset.
        byteOffset += page.length();
        nextObjectNumber++;

        // Write contents object
        addXrefEntry(noObjectNumber, byteOffset, 'n');

        // Drawing operators: translate by the margins, then scale the unit image square to the
        // fitted size, e.g. 612 by 460 in the example above.
        String imageLocation = String.format(new Locale("en_US"), "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n",
                (float) xmargin,
                (float) ymargin,
                (float) pageWidth-2*xmargin,
                (float) pageHeight-2*ymargin,
                imageIndex);

        // Length is a reference to the next object, which holds the byte count of the drawing
        // operators.
        String contents = String.format("%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n",
                nextObjectNumber, nextObjectNumber + 1,
                imageLocation);
        info += contents;
        byteOffset += contents.length();
        nextObjectNumber++;

        // Write length of contents
        addXrefEntry(noObjectNumber, byteOffset, 'n');
        String length = String.format("%d 0 obj\r\n%d\r\nendobj\r\n",
                nextObjectNumber, imageLocation.length());
        info += length;
        byteOffset += length.length();
        nextObjectNumber++;

        // Write procset
        addXrefEntry(noObjectNumber, byteOffset, 'n');
        // ImageC is used for color images and ImageB for gray.
        String procset = String.format("%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
                nextObjectNumber,
                isRGB ? "ImageC" : "ImageB",
                imageIndex, imageObject);
        info += procset;
        byteOffset += procset.length();
        nextObjectNumber++;
        // Each image gets its own resource name: I0, I1 and so on.
        imageIndex++;

        imageEntry.afterData = info.getBytes();

        imageCount++;
        // Appends to the list; the first entry also becomes its head.
        if (1 == imageCount)
            firstImage = imageEntry;
        else
            lastImage.next = imageEntry;

        lastImage = imageEntry;

        return true;
    }

    /*
     * Set default value for variables.
     */
    private void initDocument(float widthInInch, float heightInInch)
    {
        originalLocale = Locale.getDefault();
        // Later String.format calls use the default locale, so it is set to English until
        // finishDocument or writeDocument restores it.
        Locale.setDefault(Locale.ENGLISH);

        // One inch is 72 points, e.g. 8.5 by 11 inches gives 612 by 792.
        pageWidth = (int)(widthInInch * pointsPerInch);
        pageHeight = (int)(heightInInch * pointsPerInch);

        byteOffset = 0;

        // Object 0 is the free entry at the head of the xref list.
        addXrefEntry(0, 0, 'f');

        String header = String.format("%%PDF-1.3\r\n%%%cNOVAS%c\r\n", 0xf, 0xf);
        bufferHeader = header.getBytes();
        // Mark the header comment bytes as binary.
        bufferHeader[11] = -1;
        // Index 11 and length-3 are the positions of the two %c characters in the header text;
        // both are replaced by 0xff bytes.
        bufferHeader[bufferHeader.length-3] = -1;
        byteOffset += bufferHeader.length;

        imageIndex = 0;
        nextObjectNumber = 2;
    }

    /*
     * Create a xref entry in buffer.
     */
    private void addXrefEntry(int objectNumber, int byteOffset, char tag)
    {
        String info;
        // -1 means use the next object number; the slot index is the object number, so entries
        // stay in object order.
        int number = noObjectNumber == objectNumber ? nextObjectNumber: objectNumber; // Zero-based
        // Free entries carry generation 65535 and used ones 00000; each line is 20 bytes including
        // CRLF.
        if ('f' == tag)
            info = String.format("%010d 65535 f\r\n", byteOffset);
        else
            info = String.format("%010d 00000 %c\r\n", byteOffset, tag);
        bufferXrefString[number] = info;
    }

    private Boolean writeDocument(OutputStream output)
    {
        try
        {
            // Create buffer and write file header.
            ByteBuffer buffer = ByteBuffer.allocate(bufferHeader.length);
            buffer.put(bufferHeader);
            ((Buffer) buffer).position(0);
            output.write(buffer.array());

            // Write the image files and extended info.
            for (ImageEntry entry = firstImage; entry != null; entry = entry.next)
            {
                buffer = ByteBuffer.allocate(entry.beforeData.length);
                buffer.put(entry.beforeData);
                ((Buffer) buffer).position(0);
                output.write(buffer.array());

                File file = new File(entry.filePath);
                FileInputStream fin = new FileInputStream(file);
                FileChannel channel = fin.getChannel();
                // The whole JPEG is read into memory, sized from the length seen when it was
                // added; reads repeat until the buffer is full.
                buffer = ByteBuffer.allocate(entry.byteLength);
                ((Buffer) buffer).position(0);
                while (buffer.remaining() > 0)
                    channel.read(buffer);
                channel.close();
                fin.close();
                ((Buffer) buffer).position(0);
                output.write(buffer.array());

                buffer = ByteBuffer.allocate(entry.afterData.length);
                buffer.put(entry.afterData);
                ((Buffer) buffer).position(0);
                output.write(buffer.array());
            }

            // Write the trailer.
            buffer = ByteBuffer.allocate(bufferTrailer.length);
            buffer.put(bufferTrailer);
            ((Buffer) buffer).position(0);
            output.write(buffer.array());

            output.flush();

            // The caller's stream is closed here, so any write after save goes to a closed stream.
            output.close();
        }
        catch (Exception e)
        {
            return false;
        }

        Locale.setDefault(originalLocale);

        return true;
    }

    /*
     * Create the catalog object and the xref.
     */
    int finishDocument()
    {
        // The catalog takes the next free number and becomes the trailer Root; the page tree then
        // gets slot 1 at the following offset.
        addXrefEntry(noObjectNumber, byteOffset, 'n');
        String info = String.format("%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n", nextObjectNumber);
        byteOffset += info.length();
        addXrefEntry(1, byteOffset, 'n');

        String pages = "";
        for (ImageEntry entry = firstImage; entry != null; entry = entry.next)
            pages += String.format("%d 0 R ", entry.objectNumber);

        int len = pages.length();
        // Drops the space after the last page reference.
        if (pages.length() > 1 && pages.charAt(len-1)== ' ')
            pages = pages.substring(0, len-1);

        String pageRoot = String.format("1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n",
                pages, imageCount);
        info += pageRoot;
        byteOffset += pageRoot.length();
        int xrefStart = byteOffset;
        // The xref covers objects 0 through the catalog, so its count is nextObjectNumber + 1.
        String xref = String.format("xref\r\n0 %d\r\n", nextObjectNumber + 1);
        info += xref;
        byteOffset += xref.length();
        for (int i = 0; i <= nextObjectNumber; i++)
        {
            xref = String.format("%s", bufferXrefString[i]);
            info += xref;
            byteOffset += xref.length();
        }

        String trailer = String.format("trailer\r\n<</Root %d 0 R /Size %d>>\r\n", nextObjectNumber,
                nextObjectNumber + 1);

        info += trailer;
        byteOffset += trailer.length();

        String end = String.format("startxref\r\n%d\r\n%%%%EOF\r\n", xrefStart);
        info += end;
        byteOffset += end.length();
        bufferTrailer = info.getBytes();

        int buffersize = bufferHeader.length+bufferTrailer.length;
        // Returns the predicted file size in bytes, or 0 when it is not larger than header plus
        // trailer; with no images the two are equal, so the result is 0.
        int size = bufferHeader.length > 0 && bufferTrailer.length > 0 ?
                byteOffset > buffersize ? byteOffset: 0
                :0;

        Locale.setDefault(originalLocale);

        return size;
    }

    /*
    * Add an image file to the PDF print job.
    */
    public Boolean addImageFile(String imagePath)
    {
        Bitmap bitmap = null;
        try
        {
            // Decoded only for its size and config; the bitmap is recycled right after.
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        catch (Exception e)
        {
            return false;
        }
        if (null == bitmap)
            return false;
        // ALPHA_8 bitmaps and one-component JPEG files are written as DeviceGray. Everything else
        // is written as DeviceRGB.
        Boolean isRGB = bitmap.getConfig() != Bitmap.Config.ALPHA_8 && jpegComponentCount(imagePath) != 1;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();
        return addImage(width, height, imagePath, isRGB);
    }

    /*
     * Read the component count from the JPEG frame header. Returns 0 if it cannot be read.
     */
    private int jpegComponentCount(String filePath)
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath)))
        {
            int[] info = pdfwriter.PdfBuilder.jpegInfo(in);
            // Index 2 of the array from jpegInfo is taken as the component count; null or any
            // exception gives 0, which is treated as RGB.
            return info == null ? 0 : info[2];
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /*
     * Finish the document and write to the output stream.
     */
    public Boolean save()
    {
        finishDocument();
        // The size returned by finishDocument is not used here.
        return writeDocument(output);
    }
}
