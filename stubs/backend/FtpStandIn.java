/* Stand-in for the FTP host of the stop timetable files: Apache FtpServer serving
 * stubs/backend/ftp read-only on localhost to the one user of the app's resources. */
package backend;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;

final class FtpStandIn {

	private FtpStandIn() {
	}

	static FtpServer start(int port, Path home, String user, String password) throws FtpException {
		final BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.toAbsolutePath().toString());
		List<Authority> rights = new ArrayList<Authority>();
		rights.add(new ConcurrentLoginPermission(10, 10));
		rights.add(new TransferRatePermission(0, 0));
		account.setAuthorities(rights); // no WritePermission: read-only

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new UserManager() {
			public User getUserByName(String name) {
				return account.getName().equals(name) ? account : null;
			}

			public String[] getAllUserNames() {
				return new String[] { account.getName() };
			}

			// Refuses the change, where the user managers that come with Apache FtpServer remove
			// or store the user.
			public void delete(String name) throws FtpException {
				throw new FtpException("read-only user list");
			}

			public void save(User u) throws FtpException {
				throw new FtpException("read-only user list");
			}

			public boolean doesExist(String name) {
				return account.getName().equals(name);
			}

			public User authenticate(Authentication auth) throws AuthenticationFailedException {
				if (auth instanceof UsernamePasswordAuthentication) {
					UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
					if (account.getName().equals(up.getUsername()) && account.getPassword().equals(up.getPassword()))
						return account;
				}
				throw new AuthenticationFailedException("wrong user or password");
			}

			public String getAdminName() {
				return "admin";
			}

			// Gives false for every name, including the one getAdminName returns, whereas Apache
			// FtpServer's own user managers compare the name with that admin name.
			public boolean isAdmin(String name) {
				return false;
			}
		});
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
