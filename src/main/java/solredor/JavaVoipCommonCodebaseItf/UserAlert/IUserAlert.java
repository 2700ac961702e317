/*
 * Callback contract for showing an alert message or a status string.
 */
package solredor.JavaVoipCommonCodebaseItf.UserAlert;

public interface IUserAlert {
	void IUserAlertAlert(String sMessage);
	void IUserAlertStatus(String sStatus);
}
