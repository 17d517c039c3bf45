/*
 * Names the one-byte status values that replies carry and pairs each one with its text. Codes 01h
 * to 12h are the RMCP+ session setup statuses, C0h to D6h and FFh are the general completion
 * codes, and 00h serves both. parseInt turns a raw value into a constant and falls back to Unknown
 * for the gaps, such as 13h to BFh and D7h to FEh.
 */
package org.brilevio.ipmi.core.coding.payload;

/**
 * The completion codes of IPMI responses and the status codes of the RMCP+ session setup
 * messages.
 */
public enum CompletionCode {
    Ok(0x00, "Command completed normally"),
    InsufficientResourcesForSession(0x01, "Insufficient resources to create a session"),
    InvalidSessionId(0x02, "Invalid session ID"),
    InvalidPayloadType(0x03, "Invalid payload type"),
    InvalidAuthenticationAlgorithm(0x04, "Invalid authentication algorithm"),
    InvalidIntegrityAlgorithm(0x05, "Invalid integrity algorithm"),
    NoMatchingAuthenticationPayload(0x06, "No matching authentication payload"),
    NoMatchingIntegrityPayload(0x07, "No matching integrity payload"),
    InactiveSessionId(0x08, "Inactive session ID"),
    InvalidRole(0x09, "Invalid role"),
    UnauthorizedRole(0x0a, "Unauthorized role or privilege level requested"),
    InsufficientResourcesForRole(0x0b, "Insufficient resources to create a session at the requested role"),
    InvalidNameLength(0x0c, "Invalid name length"),
    UnauthorizedName(0x0d, "Unauthorized name"),
    UnauthorizedGuid(0x0e, "Unauthorized GUID"),
    InvalidIntegrityCheckValue(0x0f, "Invalid integrity check value"),
    InvalidConfidentialityAlgorithm(0x10, "Invalid confidentiality algorithm"),
    NoCipherSuiteMatch(0x11, "No cipher suite match with proposed security algorithms"),
    IllegalParameter(0x12, "Illegal or unrecognized parameter"),
    NodeBusy(0xc0, "Node busy"),
    InvalidCommand(0xc1, "Invalid command"),
    InvalidCommandForLun(0xc2, "Command invalid for given LUN"),
    Timeout(0xc3, "Timeout while processing command"),
    OutOfSpace(0xc4, "Out of space"),
    ReservationCanceled(0xc5, "Reservation canceled or invalid reservation ID"),
    RequestDataTruncated(0xc6, "Request data truncated"),
    RequestDataLengthInvalid(0xc7, "Request data length invalid"),
    RequestDataFieldLengthLimitExceeded(0xc8, "Request data field length limit exceeded"),
    ParameterOutOfRange(0xc9, "Parameter out of range"),
    CannotReturnRequestedBytes(0xca, "Cannot return number of requested data bytes"),
    DataNotPresent(0xcb, "Requested sensor, data, or record not present"),
    InvalidData(0xcc, "Invalid data field in request"),
    IllegalCommand(0xcd, "Command illegal for specified sensor or record type"),
    CannotRespond(0xce, "Command response could not be provided"),
    DuplicatedRequest(0xcf, "Cannot execute duplicated request"),
    SdrRepositoryInUpdateMode(0xd0, "SDR repository in update mode"),
    FirmwareInUpdateMode(0xd1, "Device in firmware update mode"),
    BmcInitialization(0xd2, "BMC initialization in progress"),
    DestinationUnavailable(0xd3, "Destination unavailable"),
    InsufficientPrivilege(0xd4, "Insufficient privilege level"),
    CommandNotSupported(0xd5, "Command not supported in present state"),
    SubFunctionDisabled(0xd6, "Command sub-function disabled or unavailable"),
    UnspecifiedError(0xff, "Unspecified error"),
    /**
     * -1 lies outside the unsigned byte range, so no byte value matches it and Unknown is
     * otherwise reached only as the fallback.
     */
    Unknown(-1, "Unknown completion code");

    /**
     * The raw value is read only by parseInt; it has no getter.
     */
    private final int code;
    private final String message;

    CompletionCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the completion code of the raw value, {@link #Unknown} for a value that is not listed
     */
    public static CompletionCode parseInt(int code) {
        // A linear scan in declaration order; no two constants share a code, so at most one
        // matches. For example C5h gives ReservationCanceled and 80h gives Unknown.
        for (CompletionCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Unknown;
    }
}
