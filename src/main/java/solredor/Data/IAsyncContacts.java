/*
 * Callback through which a finished contact load hands over its result.
 */
package solredor.Data;

public interface IAsyncContacts 
{
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
