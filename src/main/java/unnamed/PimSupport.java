/*
 * Checks whether the device reports the optional PIM API and, if it does, loads the contact
 * importer by class name, so that only this reflective lookup references that class.
 */
package unnamed;

public final class PimSupport {
   public static boolean isPimAvailable() {
      if (System.getProperty("microedition.pim.version") != null) {
         return true;
      } else {
         return false;
      }
   }

   public static ContactImporter createContactImporter() {
      try {
         // Any failure, including an absent PIM class, makes the result null.
         Class.forName("javax.microedition.pim.PIM");
         return (ContactImporter)Class.forName("unnamed.PimContactImporter").newInstance();
      } catch (Throwable ignore) {
         return null;
      }
   }
}
