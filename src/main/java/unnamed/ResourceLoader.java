package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A resource packed in the MIDlet's JAR, such as "/1.txt". */
public final class ResourceLoader
{
  private final String name;

  private ResourceLoader(String name) {
    this.name = name;
  }

  public static ResourceLoader load(String name) {
    return new ResourceLoader(name);
  }

  /** Opens the resource anew on each call. */
  public InputStream openStream() throws IOException {
    InputStream stream = ResourceLoader.class.getResourceAsStream(this.name);
    // getResourceAsStream gives null for a missing resource; the IOException lets callers treat it
    // like a failed read.
    if (stream == null) throw new IOException("Can't read " + this.name);
    return stream;
  }
}
