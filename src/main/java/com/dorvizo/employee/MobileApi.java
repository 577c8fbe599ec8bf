/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. A Retrofit instance generates
 * the implementation, and each method returns a fresh, unexecuted Call that the caller runs with
 * execute() or enqueue(). Every method yields the raw ResponseBody, so callers parse the payload
 * themselves and must read or close the body. Paths have no leading slash, so they resolve against
 * the instance's base URL. Endpoints serve employee, technician and customer screens:
 * session-bound calls take the Authorization header value as an argument, while login, password
 * recovery, version check and a handful of others send none.
 */
package com.dorvizo.employee;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Several methods map to the same HTTP method and path, for example saveCrmCallResult and
 * saveDialerCallResult, getCustomerDashboard and getCustomerPayoutDashboard, and the two
 * agree-contract posts. A change to one of those paths on the server affects every method that
 * shares it.
 */
public interface MobileApi {

    /**
     * Credentials travel as a map serialized by the converter configured on the Retrofit instance.
     * There is no Authorization parameter because this call is what starts a session. A null map
     * makes Retrofit throw when the request is built, rather than send an empty body.
     */
    @POST("api/mobile/unified-login")
    Call<ResponseBody> unifiedLogin(
            @Body Map<String, Object> body
    );

    /**
     * Unauthenticated account lookup whose whole request body is the given map.
     */
    @POST("api/mobile/resolve-account")
    Call<ResponseBody> resolveOlterasAccount(
            @Body Map<String, Object> body
    );

    /**
     * The image part has no name in its annotation, so the caller must build it with
     * MultipartBody.Part.createFormData, which supplies the form field name and file name.
     * device_uuid and device_name are named text parts whose content type comes from each
     * RequestBody. Retrofit skips a null part instead of rejecting it.
     */
    @Multipart
    @POST("api/mobile/quick-login")
    Call<ResponseBody> quickLogin(
            @Part MultipartBody.Part face_image,
            @Part("device_uuid") RequestBody device_uuid,
            @Part("device_name") RequestBody device_name
    );

    /**
     * Status query for the employee quick login; like the login itself, it sends no Authorization
     * header.
     */
    @POST("api/mobile/quick-login/status")
    Call<ResponseBody> employeeQuickLoginStatus(
            @Body Map<String, Object> body
    );

    /**
     * Sits outside the api/ prefix and sends no Authorization header. The int is converted with
     * toString, so 42 ends the path in status/42.
     */
    @GET("gcash/topup/status/{topupId}")
    Call<ResponseBody> getCustomerTopupStatus(
            @Path("topupId") int topupId
    );
    /**
     * The header value is sent exactly as passed, with no scheme prefix added here. When the
     * argument is null, Retrofit leaves the header out instead of sending an empty one.
     */
    @GET("api/mobile/about")
    Call<ResponseBody> getAbout(
            @Header("Authorization") String authorization
    );

    @Multipart
    @POST("api/customer/mobile/quick-login")
    Call<ResponseBody> customerQuickLogin(
            @PartMap Map<String, RequestBody> data,
            @Part MultipartBody.Part face_image
    );

    /**
     * Customer counterpart of employeeQuickLoginStatus, with a hyphen (quick-login-status) where
     * that method's path has a slash (quick-login/status).
     */
    @POST("api/customer/mobile/quick-login-status")
    Call<ResponseBody> customerQuickLoginStatus(
            @Body Map<String, Object> body
    );

    /**
     * Both values become query parameters: appName "x" and 12 give ?app_name=x&version_code=12. A
     * null appName drops that parameter, while the int is always sent.
     */
    @GET("api/mobile/check-version")
    Call<ResponseBody> checkMobileAppVersion(
            @Query("app_name") String appName,
            @Query("version_code") int versionCode
    );

    /**
     * Authenticated device registration; the converter decides how the map's values are encoded.
     */
    @POST("api/mobile/register-device")
    Call<ResponseBody> registerEmployeeDevice(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/dashboard")
    Call<ResponseBody> getEmployeeDashboard(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/profile")
    Call<ResponseBody> getEmployeeProfile(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/payslips")
    Call<ResponseBody> getEmployeePayslips(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/employee-send-money")
    Call<ResponseBody> sendEmployeeMoney(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/employee-agent-dashboard")
    Call<ResponseBody> getEmployeeAgentDashboard(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/employee-payout-transfer")
    Call<ResponseBody> employeePayoutTransfer(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/mobile/employee-send-money-to-customer")
    Call<ResponseBody> sendEmployeeMoneyToCustomer(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * The search text is URL-encoded into q; passing null omits q entirely.
     */
    @GET("api/mobile/crm/search-customers")
    Call<ResponseBody> searchCrmCustomers(
            @Header("Authorization") String authorization,
            @Query("q") String search
    );

    /**
     * afterCustomerId is a primitive int, so it is always sent and there is no form of this
     * request without a cursor value.
     */
    @GET("api/mobile/crm/next-lead")
    Call<ResponseBody> getCrmNextLead(
            @Header("Authorization") String authorization,
            @Query("after_customer_id") int afterCustomerId
    );

    @GET("api/mobile/crm/ping")
    Call<ResponseBody> pingCrm(
            @Header("Authorization") String authorization
    );

    /**
     * POST with both the session header and a map body, the same shape as most write calls in this
     * interface.
     */
    @POST("api/mobile/crm/call-result")
    Call<ResponseBody> saveCrmCallResult(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * Same method, path and parameters as saveCrmCallResult, so the two produce identical requests
     * for the same arguments.
     */
    @POST("api/mobile/crm/call-result")
    Call<ResponseBody> saveDialerCallResult(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/cash-advance")
    Call<ResponseBody> getCashAdvanceOptions(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/cash-advance/request")
    Call<ResponseBody> submitCashAdvanceRequest(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * Passing null for type or status leaves that parameter out of the query string, while limit,
     * an int, is always included.
     */
    @GET("api/mobile/employee-wallet-history")
    Call<ResponseBody> getEmployeeWalletHistory(
            @Header("Authorization") String authorization,
            @Query("type") String type,
            @Query("status") String status,
            @Query("limit") int limit
    );

    @GET("api/mobile/loans")
    Call<ResponseBody> getEmployeeLoans(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/loans/request")
    Call<ResponseBody> submitEmployeeLoanRequest(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/attendance")
    Call<ResponseBody> getEmployeeAttendance(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/dtr")
    Call<ResponseBody> getEmployeeDtr(
            @Header("Authorization") String authorization
    );

    /**
     * Authenticated multipart upload with a single self-named image part. verifyEmployeeFace below
     * has the same shape at a different path.
     */
    @Multipart
    @POST("api/employee/enroll-face")
    Call<ResponseBody> enrollEmployeeFace(
            @Header("Authorization") String authorization,
            @Part MultipartBody.Part face_image
    );

    @Multipart
    @POST("api/employee/verify-face")
    Call<ResponseBody> verifyEmployeeFace(
            @Header("Authorization") String authorization,
            @Part MultipartBody.Part face_image
    );

    /**
     * The action string fills the final path segment, so this one method reaches several endpoints
     * under api/employee/. Retrofit URL-encodes the value, so a slash inside action becomes %2F
     * instead of adding a segment. A null action throws.
     */
    @POST("api/employee/{action}")
    Call<ResponseBody> submitEmployeeAttendance(
            @Header("Authorization") String authorization,
            @Path("action") String action,
            @Body Map<String, Object> body
    );

    /**
     * The int id is written into the path, so 7 requests api/mobile/payslip/7.
     */
    @GET("api/mobile/payslip/{id}")
    Call<ResponseBody> getEmployeePayslipDetail(
            @Header("Authorization") String authorization,
            @Path("id") int id
    );

    /**
     * month and year are ints, so both are always sent; a caller cannot ask for announcements
     * without naming a month.
     */
    @GET("api/mobile/announcements")
    Call<ResponseBody> getAnnouncements(
            @Header("Authorization") String authorization,
            @Query("month") int month,
            @Query("year") int year
    );

    @GET("api/mobile/digital-id")
    Call<ResponseBody> getEmployeeDigitalId(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/payroll-calendar")
    Call<ResponseBody> getEmployeePayrollCalendar(
            @Header("Authorization") String authorization,
            @Query("month") int month,
            @Query("year") int year
    );

    /**
     * year is a String here, so null omits it. getEmployeeRequestMonitoring takes an int year that
     * is always sent.
     */
    @GET("api/mobile/leave/balance")
    Call<ResponseBody> getEmployeeLeaveBalance(
            @Header("Authorization") String authorization,
            @Query("year") String year
    );

    /**
     * Mixes String and int filters: null year or status is dropped from the query, but month
     * always appears.
     */
    @GET("api/mobile/leave/monitoring")
    Call<ResponseBody> getEmployeeLeaveMonitoring(
            @Header("Authorization") String authorization,
            @Query("year") String year,
            @Query("month") int month,
            @Query("status") String status
    );

    @GET("api/mobile/request-monitoring")
    Call<ResponseBody> getEmployeeRequestMonitoring(
            @Header("Authorization") String authorization,
            @Query("year") int year
    );

    @GET("api/mobile/leave/options")
    Call<ResponseBody> getEmployeeLeaveOptions(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/leave/request")
    Call<ResponseBody> submitEmployeeLeaveRequest(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/employment-information")
    Call<ResponseBody> getEmployeeEmploymentInformation(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/payroll-information")
    Call<ResponseBody> getEmployeePayrollInformation(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/hr-contact")
    Call<ResponseBody> getHrContact(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/agent/monitoring")
    Call<ResponseBody> getEmployeeAgentMonitoring(
            @Header("Authorization") String authorization
    );
    @GET("api/mobile/attendance-calendar")
    Call<ResponseBody> getEmployeeAttendanceCalendar(
            @Header("Authorization") String authorization,
            @Query("month") int month,
            @Query("year") int year
    );
    @GET("api/mobile/employee/live-location/status")
    Call<ResponseBody> employeeLiveLocationTrackingStatus(
            @Header("Authorization") String authorization
    );

    /**
     * Location fields are whatever keys the caller puts in the map; nothing here fixes their names
     * or units.
     */
    @POST("api/mobile/employee/live-location")
    Call<ResponseBody> updateEmployeeLiveLocation(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/wallet/my-payment-qr")
    Call<ResponseBody> getEmployeePaymentQr(
            @Header("Authorization") String authorization
    );

    /**
     * This and the next two calls share one signature and differ only in path: two sit under the
     * customer prefix and one under the employee wallet prefix.
     */
    @POST("api/customer/mobile/payment-qr/resolve")
    Call<ResponseBody> resolveEmployeePaymentQr(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/resolve-payment-qr")
    Call<ResponseBody> resolveCustomerPaymentQr(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/mobile/wallet/resolve-customer-payment-qr")
    Call<ResponseBody> resolveCustomerPaymentQrForEmployee(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * Takes no Authorization parameter, so the body map is its only per-call input.
     */
    @POST("api/agent/dashboard")
    Call<ResponseBody> getAgentDashboard(
            @Body Map<String, Object> body
    );
    @GET("api/mobile/technician/tickets")
    Call<ResponseBody> getTechnicianRepairTickets(
            @Header("Authorization") String authorization
    );

    @GET("api/mobile/technician/tickets/history")
    Call<ResponseBody> getTechnicianRepairHistory(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/technician/tickets/{ticketId}/accept")
    Call<ResponseBody> acceptTechnicianRepairTicket(
            @Header("Authorization") String authorization,
            @Path("ticketId") String ticketId
    );

    /**
     * Coordinates travel as text RequestBody values, so the caller chooses their number
     * formatting. Retrofit skips a null named part and a null proof_image instead of failing.
     */
    @Multipart
    @POST("api/mobile/technician/tickets/{ticketId}/complete")
    Call<ResponseBody> completeTechnicianRepair(
            @Header("Authorization") String authorization,
            @Path("ticketId") String ticketId,
            @Part("resolution_report") RequestBody resolutionReport,
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part MultipartBody.Part proof_image
    );
    @POST("api/mobile/logout")
    Call<ResponseBody> logoutEmployee(
            @Header("Authorization") String authorization
    );

    /**
     * Identifies the technician only through the employee_no query value and takes no
     * Authorization argument.
     */
    @GET("api/technician/dashboard-counts")
    Call<ResponseBody> getTechnicianDashboardCounts(
            @Query("employee_no") String employeeNo
    );

    /**
     * employee_id is a String query value, so null leaves the filter out.
     */
    @GET("api/technician/installations")
    Call<ResponseBody> getTechnicianInstallations(
            @Header("Authorization") String authorization,
            @Query("employee_id") String employeeId
    );

    @POST("api/technician/installations/{customerId}/start")
    Call<ResponseBody> startTechnicianInstallation(
            @Header("Authorization") String authorization,
            @Path("customerId") String customerId,
            @Body Map<String, Object> body
    );

    /**
     * Text fields come from the map, then the two self-named image parts are added in parameter
     * order. Each image carries whatever form field name the caller built into it, because the
     * annotations give none.
     */
    @Multipart
    @POST("api/technician/installations/{customerId}/complete")
    Call<ResponseBody> completeTechnicianInstallation(
            @Header("Authorization") String authorization,
            @Path("customerId") String customerId,
            @PartMap Map<String, RequestBody> body,
            @Part MultipartBody.Part proof_front,
            @Part MultipartBody.Part proof_back
    );

    @GET("api/technician/work-history")
    Call<ResponseBody> getTechnicianInstallationHistory(
            @Header("Authorization") String authorization,
            @Query("employee_id") String employeeId
    );

    @GET("api/customer/mobile/dashboard")
    Call<ResponseBody> getCustomerDashboard(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/loyalty/dashboard")
    Call<ResponseBody> getCustomerLoyaltyDashboard(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/loyalty/profile")
    Call<ResponseBody> getCustomerLoyaltyProfile(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/loyalty/popup-status")
    Call<ResponseBody> getCustomerLoyaltyPopupStatus(
            @Header("Authorization") String authorization
    );

    @POST("api/customer/mobile/loyalty/apply")
    Call<ResponseBody> applyCustomerLoyaltyMembership(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/customer/mobile/profile")
    Call<ResponseBody> getCustomerProfile(
            @Header("Authorization") String authorization
    );

    /**
     * month is always sent, while a null year or status is omitted from the query.
     */
    @GET("api/customer/mobile/bills")
    Call<ResponseBody> getCustomerBills(
            @Header("Authorization") String authorization,
            @Query("month") int month,
            @Query("year") String year,
            @Query("status") String status
    );

    @GET("api/customer/mobile/history")
    Call<ResponseBody> getCustomerHistory(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/payment-options")
    Call<ResponseBody> getCustomerPaymentOptions(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/scheduled-payments")
    Call<ResponseBody> getCustomerScheduledPayments(
            @Header("Authorization") String authorization
    );

    @POST("api/customer/mobile/scheduled-payments")
    Call<ResponseBody> createCustomerScheduledPayment(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/customer/mobile/agent/form-data")
    Call<ResponseBody> getCustomerAgentFormData(
            @Header("Authorization") String authorization
    );

    /**
     * Two optional-looking image parts follow the map. Retrofit skips either one if it is null, so
     * the request may carry zero, one or two images.
     */
    @Multipart
    @POST("api/customer/mobile/agent/referral")
    Call<ResponseBody> submitCustomerAgentReferral(
            @Header("Authorization") String authorization,
            @PartMap Map<String, RequestBody> body,
            @Part MultipartBody.Part government_id_image,
            @Part MultipartBody.Part nbi_clearance_image
    );

    @GET("api/customer/mobile/agent-monitoring")
    Call<ResponseBody> getCustomerAgentMonitoring(
            @Header("Authorization") String authorization
    );

    /**
     * First of three password-recovery calls (send-otp, verify-otp, update) that take only a body
     * map and no Authorization header.
     */
    @POST("api/customer/mobile/forgot-password/send-otp")
    Call<ResponseBody> sendForgotPasswordOtp(
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/forgot-password/verify-otp")
    Call<ResponseBody> verifyForgotPasswordOtp(
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/forgot-password/update")
    Call<ResponseBody> updateForgotPassword(
            @Body Map<String, Object> body
    );

    @GET("api/customer/mobile/service-contract")
    Call<ResponseBody> getCustomerServiceContract(
            @Header("Authorization") String authorization
    );

    @POST("api/customer/mobile/agree-contract")
    Call<ResponseBody> submitCustomerContractAgreement(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/auto-deduct")
    Call<ResponseBody> toggleCustomerAutoDeduct(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/switch-account")
    Call<ResponseBody> switchCustomerAccount(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * Same GET path and header as getCustomerDashboard, so both return that endpoint's response.
     */
    @GET("api/customer/mobile/dashboard")
    Call<ResponseBody> getCustomerPayoutDashboard(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/cashout/channels")
    Call<ResponseBody> getCustomerCashoutChannels(
            @Header("Authorization") String authorization
    );

    @POST("api/customer/mobile/cashout")
    Call<ResponseBody> submitCustomerCashout(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/payout/transfer")
    Call<ResponseBody> transferCustomerPayout(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/send-money/customer")
    Call<ResponseBody> sendCustomerMoneyToCustomer(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/send-money-to-employee")
    Call<ResponseBody> sendCustomerMoneyToEmployee(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/customer/mobile/my-payment-qr")
    Call<ResponseBody> getCustomerPaymentQr(
            @Header("Authorization") String authorization
    );

    @GET("api/customer/mobile/contract")
    Call<ResponseBody> getCustomerContract(
            @Header("Authorization") String authorization
    );

    /**
     * Same path and shape as submitCustomerContractAgreement.
     */
    @POST("api/customer/mobile/agree-contract")
    Call<ResponseBody> agreeCustomerContract(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/customer/mobile/notifications")
    Call<ResponseBody> getCustomerNotifications(
            @Header("Authorization") String authorization
    );

    @POST("api/mobile/change-password")
    Call<ResponseBody> changeEmployeePassword(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    /**
     * Lives outside the api/ prefix, like the other topup status and cancel calls on that path
     * root.
     */
    @POST("gcash/topup/create")
    Call<ResponseBody> createCustomerTopup(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/direct-topup/create")
    Call<ResponseBody> createCustomerDirectTopup(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/topup/redeem")
    Call<ResponseBody> redeemCustomerTopup(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("gcash/topup/cancel")
    Call<ResponseBody> cancelCustomerTopup(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/customer/mobile/register-device")
    Call<ResponseBody> registerCustomerDevice(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @Multipart
    @POST("api/customer/mobile/register-face")
    Call<ResponseBody> registerCustomerFace(
            @Header("Authorization") String authorization,
            @PartMap Map<String, RequestBody> data,
            @Part MultipartBody.Part face_image
    );

    /**
     * POST with no body. The int commandId fills the path segment, so 15 gives
     * command/15/mark-picked.
     */
    @POST("api/mobile/crm/command/{commandId}/mark-picked")
    Call<ResponseBody> markCrmCommandPicked(
            @Header("Authorization") String authorization,
            @Path("commandId") int commandId
    );

    /**
     * deviceId is URL-encoded into the final path segment, and a null value makes Retrofit throw.
     */
    @GET("api/mobile/crm/next-command/{deviceId}")
    Call<ResponseBody>getCrmNextCommand(
            @Header("Authorization") String authorization,
            @Path("deviceId") String deviceId
    );

    @POST("api/mobile/crm/pair/confirm")
    Call<ResponseBody> confirmCrmPairing(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @POST("api/mobile/crm/pair/unpair")
    Call<ResponseBody> unpairCrmDevice(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/overtime/form")
    Call<ResponseBody> getEmployeeOvertimeForm(
            @Header("Authorization") String authorization
    );

    /**
     * Four named text parts carry the form values as strings, so the caller formats dates and
     * times. The proof part is self-named and skipped if null.
     */
    @Multipart
    @POST("api/mobile/overtime/request")
    Call<ResponseBody> submitEmployeeOvertimeRequest(
            @Header("Authorization") String authorization,
            @Part("ot_date") RequestBody ot_date,
            @Part("time_start") RequestBody time_start,
            @Part("time_end") RequestBody time_end,
            @Part("overtime_reason_id") RequestBody overtime_reason_id,
            @Part MultipartBody.Part proof
    );

    @POST("api/mobile/employee-cashout")
    Call<ResponseBody> submitEmployeeCashout(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );

    @GET("api/mobile/employee-cashout-channels")
    Call<ResponseBody> getEmployeeCashoutChannels(
            @Header("Authorization") String authorization
    );

    /**
     * The token value travels inside the body map under whatever key the caller sets.
     */
    @POST("api/mobile/employee/firebase-token")
    Call<ResponseBody> saveEmployeeFirebaseToken(
            @Header("Authorization") String authorization,
            @Body Map<String, Object> body
    );
}
