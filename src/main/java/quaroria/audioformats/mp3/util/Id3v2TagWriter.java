/*
 * Removes or writes an ID3v2 tag at the start of an MP3 file. Both paths detect a tag by its "ID3"
 * magic and read its size from header bytes 6 to 9 as a synchsafe integer, seven bits per byte.
 * delete copies into out everything after the tag, starting at the first MPEG frame sync. write
 * either overwrites the old tag in place, padding out the leftover space, or writes the new tag
 * with 4000 as the padding argument into out and then appends the rest of the input.
 */
package quaroria.audioformats.mp3.util;

import quaroria.audioformats.Tag;
import quaroria.audioformats.exceptions.CannotWriteException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Id3v2TagWriter
{

    private Id3v2TagCreator tc = new Id3v2TagCreator();

    public RandomAccessFile delete(RandomAccessFile in, RandomAccessFile out) throws IOException
    {

        FileChannel fc = in.getChannel();

        fc.position(0);

        if (tagExists(fc))
        {
            // Bytes 6 to 9 of the 10-byte header hold the tag size, not counting that header.
            fc.position(6);
            
            ByteBuffer b = ByteBuffer.allocate(4);
            
            fc.read(b);
            ((Buffer) b).rewind();
            
            // Tag size is stored as a 28-bit synchsafe integer
            int tagSize = ( ( b.get() & 0xFF ) << 21 );
            tagSize += ( ( b.get() & 0xFF ) << 14 );
            tagSize += ( ( b.get() & 0xFF ) << 7 );
            tagSize += ( b.get() & 0xFF );
           
            
            FileChannel tempFC = out.getChannel();
            tempFC.position(0);

            int skip = 0;
            
            // The audio begins after the header and tag body; for example, size bytes 00 00 02 01
            // give 257, so the scan starts at offset 267.
            fc.position(tagSize + 10);
            
            b = ByteBuffer.allocate(4);
            
            // Scan forward until the first MPEG frame sync header
            while (fc.read(b) == 4)
            {
                if ( ( b.get(0) & 0xFF ) == 0xFF && ((b.get(1) & 0xE0) == 0xE0 && (b.get(1) & 0x06) != 0) && (b.get(2) & 0xF0) != 0xF0 && (b.get(2) & 0x08) != 0x08)
                {
                    // On a match, step back 4 so the copy starts on the sync byte; otherwise step
                    // back 3, which moves forward one byte, and count that byte in skip.
                    fc.position(fc.position() - 4);
                    break;
                }
                else
                {
                    fc.position(fc.position() - 3);
                    ((Buffer) b).rewind();
                    
                    skip++;
                }
            }

            // transferFrom reads from fc's current position, the frame start, for the file size
            // minus header, tag body and skipped bytes.
            tempFC.transferFrom(fc,0,(fc.size() - tagSize - 10) - skip );

            return out;
        }

        // With no tag, the input is returned as is and out is not touched.
        return in;
    }

    private boolean tagExists(FileChannel fc) throws IOException
    {
        
        ByteBuffer b = ByteBuffer.allocate(3);
        
        fc.position(0);
        
        fc.read(b);
    
        return new String(b.array()).equals("ID3");
    }

    private boolean canOverwrite(RandomAccessFile raf) throws IOException
    {
        raf.seek(3);
        // Reads the major version byte at offset 3; read() returns -1 at end of file, which fails
        // the check.
        String versionHigh = raf.read() + "";

        if (versionHigh.equals("4") || versionHigh.equals("3") || versionHigh.equals("2"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void write(Tag tag, RandomAccessFile in, RandomAccessFile out) throws CannotWriteException, IOException
    {
        FileChannel fc = in.getChannel();
        int oldTagSize = 0;

        if (tagExists(fc))
        {

            if (!canOverwrite(in))
            {
                throw new CannotWriteException("Overwritting of this kind of ID3v2 tag not supported yet");
            }

            fc.position(6);
            
            ByteBuffer buf = ByteBuffer.allocate(4);
            
            fc.read(buf);
            
            // Unlike in delete, the 10 header bytes are added here, so oldTagSize is the full span
            // to replace and can be compared with getTagLength.
            oldTagSize = ( ( buf.get(0) & 0xFF ) << 21 ) + (( ( buf.get(1) & 0xFF ) << 14 )
                    + ( ( buf.get(2) & 0xFF ) << 7 )) + ( buf.get(3) & 0xFF ) + 10;

            int newTagSize = tc.getTagLength(tag);

            // The new tag fits in place of the old one: overwrite it with padding
            if (oldTagSize >= newTagSize)
            {
                fc.position(0);
                fc.write(tc.convert(tag, oldTagSize - newTagSize));
                return;
            }

        }

        // With no old tag, oldTagSize is 0, so the whole input is copied after the new tag.
        fc.position(oldTagSize);
        FileChannel tempFC = out.getChannel();

        tempFC.position(0);
        tempFC.write(tc.convert(tag, 4000));
        // Writes at the position just past the new tag, taking input bytes from oldTagSize to the
        // end.
        tempFC.transferFrom(fc, tempFC.position(), fc.size() - oldTagSize);
        fc.close();

    }

}
