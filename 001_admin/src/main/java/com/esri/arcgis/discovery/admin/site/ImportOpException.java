/*
 * Reports a failed site import together with the exception raised while rolling back and the
 * import report gathered up to the failure; getCause returns the stored failure, not Throwable's
 * own cause.
 */
package com.esri.arcgis.discovery.admin.site;

public class ImportOpException extends Exception {
  private static final long serialVersionUID = 1L;

  Throwable cause;
  Throwable rollback;
  ImportSiteOpResult report;

  public ImportOpException(Throwable th, Throwable rollback, ImportSiteOpResult importReport) {
    this.cause = th;
    this.rollback = rollback;
    this.report = importReport;
  }
  @Override
  public Throwable getCause() {
    return cause;
  }
  public Throwable getRollback() {
    return rollback;
  }
  public ImportSiteOpResult getReport() {
    return report;
  }

}
