/*
 * Reads a binary map resource into layers[layer][row][column] of tile bytes: a header gives
 * columns, rows, layer count and a count of UTF strings that are read and discarded, then each
 * layer is a short slot index followed by its bytes in row-major order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class MapLoader
{
  public byte[][][] layers;
  public short columns;
  public short rows;
  
  public final void load(String fileName)
    throws Exception
  {
    InputStream inputStream;
    if ((inputStream = getClass().getResourceAsStream(fileName)) == null) {
      throw new Exception(fileName);
    }
    DataInputStream stream = new DataInputStream(inputStream);
    // the leading short of the header is not used
    stream.readShort();
    this.columns = stream.readShort();
    this.rows = stream.readShort();
    short layerCount = stream.readShort();
    byte stringCount = stream.readByte();
    stream.readByte();
    this.layers = new byte[layerCount][this.rows][this.columns];
    for (int i = 0; i < stringCount; i++) {
      stream.readUTF();
    }
    for (int i = 0; i < layerCount; i++)
    {
      // The slot comes from the file, so layers may arrive in any order; an index outside the
      // layer count throws.
      short layerIndex = stream.readShort();
      for (int y = 0; y < this.rows; y++) {
        for (int x = 0; x < this.columns; x++)
        {
          this.layers[layerIndex][y][x] = stream.readByte();
        }
      }
    }
    stream.close();
  }
}
