package solredor.Connections.Private;

// Task class to send over queue control and data
public class CAsyncTask
{
    public enum ETask
    {
        eOpen,
        eWrite,
        eCancel,
        eClose
    };

    public ETask eTask;
    // Buffer is reused, need length to know length of filled buffer
    public byte[] abBuffer = new byte[256];
    public int iBufLen;
    public void CopyBuffer(byte[] buf)
    {
        // The array grows only when it is too small, so a reused task keeps its largest array. For
        // example, a 300-byte write into a 256-byte task leaves a 300-byte array with iBufLen 300.
        if (abBuffer.length < buf.length)
        {
            abBuffer = buf.clone();
        }
        System.arraycopy(buf, 0, abBuffer, 0, buf.length);
        iBufLen = buf.length;
    }
};
