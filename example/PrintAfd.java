import com.belravan.afp.Document;
import com.belravan.afp.DocumentException;
import com.belravan.afp.GraphicsElement;
import com.belravan.afp.PageTemplate;
import com.belravan.afp.Property;
import com.belravan.afp.Region;

/**
 * Prints what the library reads from the AFD file named on the command line.
 */
public class PrintAfd {

  public static void main(String[] args) throws Exception {
    Document doc = new Document(args[0]);
    System.out.println("title: " + doc.getTitle());
    System.out.println("sync start: " + doc.getSyncStartTime() + ", end: " + doc.getSyncEndTime() + ", partial: " + doc.isPartial());
    for (int i = 0; i < doc.getPageTemplateCount(); i++) {
      PageTemplate pt = doc.getPageTemplate(i);
      System.out.println(pt);
      if (pt == null) continue;
      try {
        for (Region region : pt.getRegions()) System.out.println("  " + region);
        for (GraphicsElement element : pt.getGraphicsElements()) System.out.println("  " + element);
        for (Property property : pt.getProperties("xml")) System.out.println("  property 0x" + Long.toHexString(property.getId()) + " = " + property.getValue());
      } catch (DocumentException e) {
        System.out.println("  " + e.getMessage());
      }
    }
    doc.close();
  }

}
