/*
 * Process-wide switches held in a single enum constant. URLDownloadQueue reads the pinning flag
 * only while building its appdata client, so a later change does not affect clients already built.
 */
package fi.selbenix.common.urldownload;

public enum UrlDownloadQueueSettings
{
    INSTANCE;

    private boolean mErrorReportingDisabled = false;
    private boolean mCertificatePinningDisabled = false;

    public boolean isErrorReportingDisabled()
    {
        return mErrorReportingDisabled;
    }

    public void setErrorReportingDisabled(boolean errorReportingDisabled)
    {
        mErrorReportingDisabled = errorReportingDisabled;
    }

    public boolean isCertificatePinningDisabled()
    {
        return mCertificatePinningDisabled;
    }

    public void setCertificatePinningDisabled(boolean certificatePinningDisabled)
    {
        mCertificatePinningDisabled = certificatePinningDisabled;
    }
}
