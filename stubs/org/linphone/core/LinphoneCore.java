/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.core;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The core: SIP over UDP on this machine through JAIN-SIP, which handles messages, transactions and
 * digest authentication. SIP events and the calls made on the core are queued, and iterate() runs
 * them, so every listener callback comes on the thread that calls iterate(). No media flows.
 */
public class LinphoneCore {
	/**
	 * This stub has only GlobalOn, queued once by the constructor, while the library's enum also
	 * has startup, configuring, shutdown and off states.
	 */
	public enum GlobalState { GlobalOn }

	/**
	 * The library also reports RegistrationNone and RegistrationCleared. This stub has only these
	 * three and never sends a REGISTER that removes a registration.
	 */
	public enum RegistrationState { RegistrationProgress, RegistrationOk, RegistrationFailed }

	/**
	 * Calibration only fails in this stub, while the library also reports in-progress, done and
	 * done-without-echo results.
	 */
	public enum EcCalibratorStatus { Failed }

	public static class Transports {
		public int udp;
		public int tcp;
		public int tls;
	}

	private static int stacks;
	private final LinphoneCoreListener listener;
	private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Every socket, Via, Contact and SDP address here is the loopback address, so only peers on
	 * this machine can be reached; the library uses the device's network addresses.
	 */
	private final String host = InetAddress.getLoopbackAddress().getHostAddress();
	private int port;
	private SipStack stack;
	private SipProvider provider;
	private ListeningPoint point;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private AuthenticationHelper auth;

	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private LinphoneProxyConfig defaultProxy;
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private int maxCalls = Integer.MAX_VALUE;

	private final PayloadType[] audioCodecs = {
			new PayloadType("speex", 16000, 96), new PayloadType("speex", 8000, 97), new PayloadType("iLBC", 8000, 98),
			new PayloadType("GSM", 8000, 3), new PayloadType("G722", 8000, 9), new PayloadType("G729", 8000, 18),
			new PayloadType("PCMU", 8000, 0), new PayloadType("PCMA", 8000, 8), new PayloadType("AMR", 8000, 99),
			new PayloadType("AMR-WB", 16000, 100), new PayloadType("SILK", 24000, 101), new PayloadType("SILK", 16000, 102),
			new PayloadType("SILK", 12000, 103), new PayloadType("SILK", 8000, 104) };
	private final PayloadType[] videoCodecs = {
			new PayloadType("VP8", 90000, 105), new PayloadType("H264", 90000, 106), new PayloadType("MP4V-ES", 90000, 107) };

	// Settings of devices, gains and windows: kept, since no media flows here.
	private String userAgent = "linphone-stand-in";
	private String rootCa;
	private String ring;
	private boolean ipv6;
	private boolean keepAlive;
	private boolean videoCapture;
	private boolean videoDisplay;
	private boolean videoInitiate;
	private boolean videoAccept;
	private boolean speaker;
	private boolean echoCancellation;
	private boolean echoLimiter;
	private int cpuCount;
	private int audioPort = 7078;
	private int softwareVolume;
	private int videoDevice;
	private int rotation;
	private float playbackGain;
	private VideoSize videoSize;
	private Object videoWindow;
	private Object previewWindow;

	LinphoneCore(LinphoneCoreListener listener) throws LinphoneCoreException {
		this.listener = listener;
		listen(5060);
		queue.add(new Runnable() {
			public void run() {
				LinphoneCore.this.listener.globalState(LinphoneCore.this, GlobalState.GlobalOn, "Ready");
			}
		});
	}

	private void listen(int udp) throws LinphoneCoreException {
		close();
		try {
			// Made directly: SipFactory loads them by name, past the class loader that runs the app.
			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "linphone-stand-in-" + (++stacks));
			stack = new SipStackImpl(properties);
			addresses = new AddressFactoryImpl();
			headers = new HeaderFactoryImpl();
			messages = new MessageFactoryImpl();
			point = stack.createListeningPoint(host, udp, ListeningPoint.UDP);
			provider = stack.createSipProvider(point);
			provider.addSipListener(sip);
			auth = ((SipStackExt) stack).getAuthenticationHelper((tx, realm) -> credentials(tx, realm), headers);
			port = udp;
		} catch (Exception e) {
			close();
			throw new LinphoneCoreException("Cannot listen on " + host + ":" + udp + ": " + e);
		}
	}

	private void close() {
		if (stack == null)
			return;
		try {
			provider.removeSipListener(sip);
			stack.deleteSipProvider(provider);
			stack.deleteListeningPoint(point);
		} catch (Exception e) {
			// the stack goes anyway
		}
		stack.stop();
		stack = null;
	}

	private UserCredentials credentials(ClientTransaction tx, String realm) {
		String user = ((FromHeader) tx.getRequest().getHeader(FromHeader.NAME)).getAddress().getURI().toString();
		for (final LinphoneAuthInfo info : authInfos) {
			if ((info.realm == null || info.realm.equals(realm)) && user.startsWith("sip:" + info.user + "@")) {
				final String domain = realm;
				return new UserCredentials() {
					public String getUserName() {
						return info.user;
					}

					public String getPassword() {
						return info.password;
					}

					public String getSipDomain() {
						return domain;
					}
				};
			}
		}
		return null;
	}

	/** Runs what SIP and the callers have queued since the last turn. */
	public void iterate() {
		Runnable r;
		while ((r = queue.poll()) != null) {
			r.run();
		}
	}

	public void destroy() {
		queue.clear();
		calls.clear();
		close();
	}

	// ---------------------------------------------------------------- settings

	public void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	public void setRootCA(String path) {
		rootCa = path;
	}

	public void enableIpv6(boolean enable) {
		ipv6 = enable;
	}

	public void setRing(String path) {
		ring = path;
	}

	public void setCpuCount(int count) {
		cpuCount = count;
	}

	public void setPlaybackGain(float gain) {
		playbackGain = gain;
	}

	public void setMaxCalls(int max) {
		maxCalls = max;
	}

	public void enableKeepAlive(boolean enable) {
		keepAlive = enable;
	}

	public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
		videoInitiate = autoInitiate;
		videoAccept = autoAccept;
	}

	public void enableVideo(boolean capture, boolean display) {
		videoCapture = capture;
		videoDisplay = display;
	}

	/** Listens again, on the UDP port given. */
	public void setSignalingTransportPorts(Transports transports) {
		try {
			if (transports.udp != port)
				listen(transports.udp);
		} catch (LinphoneCoreException e) {
			listener.displayWarning(this, e.getMessage());
		}
	}

	/**
	 * Only min is kept, as the single audio port written in every offer (7078 unless changed). max
	 * is ignored, whereas the library picks its port within the range.
	 */
	public void setAudioPortRange(int min, int max) {
		audioPort = min;
	}

	public void setPreferredVideoSize(VideoSize size) {
		videoSize = size;
	}

	public void enableSpeaker(boolean enable) {
		speaker = enable;
	}

	public void adjustSoftwareVolume(int db) {
		softwareVolume = db;
	}

	public void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public void enableEchoLimiter(boolean enable) {
		echoLimiter = enable;
	}

	public void setVideoDevice(int id) {
		videoDevice = id;
	}

	public void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public void setPreviewWindow(Object window) {
		previewWindow = window;
	}

	public void setDeviceRotation(int degrees) {
		rotation = degrees;
	}

	/** With no audio device here nothing can be measured: the calibration reports that it failed. */
	public void startEchoCalibration(final Object data) throws LinphoneCoreException {
		queue.add(new Runnable() {
			public void run() {
				listener.ecCalibrationStatus(LinphoneCore.this, EcCalibratorStatus.Failed, -1, data);
			}
		});
	}

	// ---------------------------------------------------------------- codecs

	public PayloadType[] getAudioCodecs() {
		return audioCodecs.clone();
	}

	public PayloadType[] getVideoCodecs() {
		return videoCodecs.clone();
	}

	public PayloadType findPayloadType(String mime, int rate, int channels) {
		for (PayloadType[] table : new PayloadType[][] { audioCodecs, videoCodecs }) {
			for (PayloadType pt : table) {
				if (pt.mime.equalsIgnoreCase(mime) && pt.rate == rate && channels == 1)
					return pt;
			}
		}
		return null;
	}

	public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		pt.enabled = enable;
	}

	// ---------------------------------------------------------------- accounts

	public void clearAuthInfos() {
		authInfos.clear();
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		proxyConfigs.add(cfg);
	}

	public void clearProxyConfigs() {
		proxyConfigs.clear();
		defaultProxy = null;
	}

	/** Calls go out through the default account; setting it registers every account, on the next iterate(). */
	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
		refreshRegisters();
	}

	public void refreshRegisters() {
		for (final LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.register)
				queue.add(new Runnable() {
					public void run() {
						register(cfg);
					}
				});
		}
	}

	/** One REGISTER at a time per account: a refresh asked while one is out waits for nothing and is dropped. */
	private void register(LinphoneProxyConfig cfg) {
		if (cfg.pending)
			return;
		try {
			if (cfg.callId == null)
				cfg.callId = provider.getNewCallId();
			Request request = request(Request.REGISTER, cfg.proxy, cfg.identity, cfg.identity, cfg.callId, ++cfg.cseq, tag());
			request.addHeader(headers.createExpiresHeader(3600));
			ClientTransaction tx = provider.getNewClientTransaction(request);
			tx.setApplicationData(cfg);
			registration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
			tx.sendRequest();
		} catch (Exception e) {
			registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: network down (" + e.getMessage() + ")");
		}
	}

	private void registration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.pending = state == RegistrationState.RegistrationProgress;
		listener.registrationState(this, cfg, state, message);
	}

	private void registered(LinphoneProxyConfig cfg, int code, String phrase) {
		if (code < 200)
			return;
		if (code < 300)
			registration(cfg, RegistrationState.RegistrationOk, "Registration sucessful");
		else if (code == 401 || code == 407 || code == 403)
			registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: Bad auth (" + code + ")");
		else if (code == 404)
			registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: Not found");
		else if (code == 408)
			registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: timeout");
		else
			registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: " + code + " " + phrase);
	}

	// ---------------------------------------------------------------- calls

	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		if (!url.contains(":") && defaultProxy != null)
			url = "sip:" + url + "@" + defaultProxy.proxy.substring(4);
		return LinphoneCoreFactory.parse(url);
	}

	public LinphoneCall getCurrentCall() {
		synchronized (calls) {
			return calls.isEmpty() ? null : calls.get(calls.size() - 1);
		}
	}

	public boolean isIncall() {
		return getCurrentCall() != null;
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams(videoInitiate && videoCapture, 0);
	}

	/** Places a call to the address, as CallManager asks. */
	public void invite(final LinphoneAddress to, final LinphoneCallParams params) {
		queue.add(new Runnable() {
			public void run() {
				LinphoneAddress local = defaultProxy != null ? defaultProxy.identity
						: new LinphoneAddress(null, "sip:anonymous@" + host + ":" + port);
				LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to, local, params);
				call.localTag = tag();
				add(call);
				state(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
				try {
					CallIdHeader callId = provider.getNewCallId();
					call.callId = callId.getCallId();
					Request request = request(Request.INVITE, to.uri, local, to, callId, 1, call.localTag);
					request.setContent(sdp(call, "sendrecv"), headers.createContentTypeHeader("application", "sdp"));
					call.invite = provider.getNewClientTransaction(request);
					call.invite.setApplicationData(call);
					call.dialog = call.invite.getDialog();
					call.invite.sendRequest();
				} catch (Exception e) {
					state(call, LinphoneCall.State.Error, "network down: " + e.getMessage());
					end(call, "Call failed");
				}
			}
		});
	}

	public void acceptCallWithParams(final LinphoneCall call, final LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.direction != CallDirection.Incoming)
			throw new LinphoneCoreException("No incoming call to accept");
		queue.add(new Runnable() {
			public void run() {
				if (call.state != LinphoneCall.State.IncomingReceived || call.accepted)
					return;
				call.params = params;
				call.accepted = true;
				try {
					call.incoming.sendResponse(response(call.incoming.getRequest(), Response.OK, call.localTag, sdp(call, "sendrecv")));
				} catch (Exception e) {
					state(call, LinphoneCall.State.Error, e.getMessage());
					end(call, "Call failed");
				}
			}
		});
	}

	/** Refuses a call not yet answered, cancels one still ringing out, and hangs up otherwise. */
	public void terminateCall(final LinphoneCall call) {
		if (call == null)
			return;
		queue.add(new Runnable() {
			public void run() {
				if (!calls.contains(call))
					return;
				try {
					if (call.connected != 0) {
						inDialog(call, call.dialog.createRequest(Request.BYE));
					} else if (call.direction == CallDirection.Incoming) {
						call.incoming.sendResponse(response(call.incoming.getRequest(), Response.BUSY_HERE, call.localTag, null));
					} else {
						provider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
					}
				} catch (Exception e) {
					listener.displayWarning(LinphoneCore.this, "Hang-up not sent: " + e.getMessage());
				}
				end(call, call.connected != 0 || call.direction == CallDirection.Outgoing ? "Call terminated" : "Call refused");
			}
		});
	}

	public void pauseCall(LinphoneCall call) {
		reinvite(call, "sendonly");
	}

	public void resumeCall(LinphoneCall call) {
		reinvite(call, "sendrecv");
	}

	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
		if (call != null && params != null)
			call.params = params;
		reinvite(call, "sendrecv");
	}

	private void reinvite(final LinphoneCall call, final String direction) {
		inCall(call, new Runnable() {
			public void run() {
				try {
					Request request = call.dialog.createRequest(Request.INVITE);
					request.setContent(sdp(call, direction), headers.createContentTypeHeader("application", "sdp"));
					inDialog(call, request);
				} catch (Exception e) {
					listener.displayWarning(LinphoneCore.this, "Re-INVITE not sent: " + e.getMessage());
				}
			}
		});
	}

	/** Sends REFER to the target; the call ends once the far end accepts it. */
	public void transferCall(final LinphoneCall call, final String target) {
		inCall(call, new Runnable() {
			public void run() {
				try {
					Request refer = call.dialog.createRequest(Request.REFER);
					refer.addHeader(headers.createReferToHeader(addresses.createAddress(target)));
					inDialog(call, refer);
				} catch (Exception e) {
					listener.displayWarning(LinphoneCore.this, "Transfer not sent: " + e.getMessage());
				}
			}
		});
	}

	/** The digit goes in a SIP INFO, since no RTP runs here. */
	public void sendDtmf(final char digit) {
		final LinphoneCall call = getCurrentCall();
		inCall(call, new Runnable() {
			public void run() {
				try {
					Request info = call.dialog.createRequest(Request.INFO);
					info.setContent("Signal=" + digit + "\r\nDuration=250\r\n",
							headers.createContentTypeHeader("application", "dtmf-relay"));
					inDialog(call, info);
				} catch (Exception e) {
					listener.displayWarning(LinphoneCore.this, "DTMF not sent: " + e.getMessage());
				}
			}
		});
	}

	/** Queues work on an answered call that is still going; anything else is ignored. */
	private void inCall(final LinphoneCall call, final Runnable work) {
		if (call == null)
			return;
		queue.add(new Runnable() {
			public void run() {
				if (calls.contains(call) && call.connected != 0)
					work.run();
			}
		});
	}

	private void inDialog(LinphoneCall call, Request request) throws Exception {
		request.setHeader(headers.createUserAgentHeader(java.util.Collections.singletonList(userAgent)));
		ClientTransaction tx = provider.getNewClientTransaction(request);
		tx.setApplicationData(call);
		call.dialog.sendRequest(tx);
	}

	private void add(LinphoneCall call) {
		synchronized (calls) {
			calls.add(call);
		}
	}

	private void state(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		listener.callState(this, call, state, message);
	}

	private void connected(LinphoneCall call) {
		call.connected = System.currentTimeMillis();
		state(call, LinphoneCall.State.Connected, "Connected");
		state(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	private void end(LinphoneCall call, String message) {
		synchronized (calls) {
			calls.remove(call);
		}
		call.ended = System.currentTimeMillis();
		state(call, LinphoneCall.State.CallEnd, message);
		state(call, LinphoneCall.State.CallReleased, "Call released");
	}

	private LinphoneCall find(Message message) {
		String id = ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
		synchronized (calls) {
			for (LinphoneCall call : calls) {
				if (id.equals(call.callId))
					return call;
			}
		}
		return null;
	}

	/** The text that the failure of an outgoing call reports. */
	private static String failure(int code, String phrase) {
		switch (code) {
		case Response.BUSY_HERE:
			return "User is busy";
		case Response.NOT_FOUND:
			return "User not found";
		case Response.SERVICE_UNAVAILABLE:
			return "Service Unavailable";
		case Response.BAD_REQUEST:
			return "Bad Request";
		case Response.PAYMENT_REQUIRED:
			return "Payment Required";
		case Response.FORBIDDEN:
			return "Forbidden";
		case Response.METHOD_NOT_ALLOWED:
			return "Method Not Allowed";
		default:
			return code + " " + phrase;
		}
	}

	// ---------------------------------------------------------------- SIP events, run by iterate()

	/** JAIN-SIP's events, queued for iterate(). */
	private final SipListener sip = new SipListener() {
		public void processRequest(final RequestEvent event) {
			queue.add(new Runnable() {
				public void run() {
					request(event);
				}
			});
		}

		public void processResponse(final ResponseEvent event) {
			queue.add(new Runnable() {
				public void run() {
					response(event);
				}
			});
		}

		public void processTimeout(final TimeoutEvent event) {
			queue.add(new Runnable() {
				public void run() {
					if (event.isServerTransaction())
						return;
					Object owner = event.getClientTransaction().getApplicationData();
					if (owner instanceof LinphoneProxyConfig) {
						registration((LinphoneProxyConfig) owner, RegistrationState.RegistrationFailed, "Registration failed: timeout");
					} else if (owner instanceof LinphoneCall && event.getClientTransaction() == ((LinphoneCall) owner).invite
							&& calls.contains(owner)) {
						state((LinphoneCall) owner, LinphoneCall.State.Error, "Request timeout");
						end((LinphoneCall) owner, "Call failed");
					}
				}
			});
		}

		public void processIOException(IOExceptionEvent event) {
		}

		public void processTransactionTerminated(TransactionTerminatedEvent event) {
		}

		public void processDialogTerminated(DialogTerminatedEvent event) {
		}
	};

	private void request(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		LinphoneCall call = find(request);
		try {
			if (method.equals(Request.ACK)) {
				if (call != null && call.accepted && call.connected == 0)
					connected(call);
				return;
			}
			ServerTransaction tx = event.getServerTransaction();
			if (tx == null)
				tx = provider.getNewServerTransaction(request);
			if (method.equals(Request.INVITE) && call == null) {
				incoming(request, tx);
			} else if (method.equals(Request.INVITE)) {
				tx.sendResponse(response(request, Response.OK, call.localTag, sdp(call, "sendrecv")));
			} else if (method.equals(Request.CANCEL)) {
				tx.sendResponse(response(request, Response.OK, null, null));
				if (call != null && call.connected == 0 && call.direction == CallDirection.Incoming) {
					call.incoming.sendResponse(response(call.incoming.getRequest(), Response.REQUEST_TERMINATED, call.localTag, null));
					end(call, "Call cancelled by the caller");
				}
			} else if (method.equals(Request.BYE)) {
				tx.sendResponse(response(request, call != null ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null, null));
				if (call != null)
					end(call, "Call terminated by the far end");
			} else {
				tx.sendResponse(response(request, Response.OK, null, null));
			}
		} catch (Exception e) {
			listener.displayWarning(this, method + " not answered: " + e.getMessage());
		}
	}

	private void incoming(Request request, ServerTransaction tx) throws Exception {
		if (calls.size() >= maxCalls) {
			tx.sendResponse(response(request, Response.BUSY_HERE, tag(), null));
			return;
		}
		Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
		Address to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddress(from.getDisplayName(), from.getURI().toString()),
				new LinphoneAddress(to.getDisplayName(), to.getURI().toString()), createDefaultCallParameters());
		call.callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		call.localTag = tag();
		call.incoming = tx;
		call.dialog = tx.getDialog();
		add(call);
		tx.sendResponse(response(request, Response.RINGING, call.localTag, null));
		state(call, LinphoneCall.State.IncomingReceived, "Incoming call");
	}

	private void response(ResponseEvent event) {
		ClientTransaction tx = event.getClientTransaction();
		if (tx == null)
			return;
		Response response = event.getResponse();
		int code = response.getStatusCode();
		Request sent = tx.getRequest();
		Object owner = tx.getApplicationData();
		if ((code == 401 || code == 407) && sent.getHeader(AuthorizationHeader.NAME) == null
				&& sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
			try {
				ClientTransaction retry = auth.handleChallenge(response, tx, provider, 5);
				retry.setApplicationData(owner);
				if (owner instanceof LinphoneCall && tx == ((LinphoneCall) owner).invite)
					((LinphoneCall) owner).invite = retry;
				if (owner instanceof LinphoneProxyConfig)
					registration((LinphoneProxyConfig) owner, RegistrationState.RegistrationProgress, "Registration in progress, with credentials");
				retry.sendRequest();
				return;
			} catch (Exception e) {
				// no credentials for this challenge: it fails below
			}
		}
		if (owner instanceof LinphoneProxyConfig)
			registered((LinphoneProxyConfig) owner, code, response.getReasonPhrase());
		else if (owner instanceof LinphoneCall)
			callResponse((LinphoneCall) owner, event, sent.getMethod(), code, response.getReasonPhrase());
	}

	private void callResponse(LinphoneCall call, ResponseEvent event, String method, int code, String phrase) {
		boolean live = calls.contains(call);
		if (event.getDialog() != null && call.dialog == null)
			call.dialog = event.getDialog();
		try {
			if (method.equals(Request.INVITE) && code >= 200 && code < 300) {
				long cseq = ((CSeqHeader) event.getResponse().getHeader(CSeqHeader.NAME)).getSeqNumber();
				event.getDialog().sendAck(event.getDialog().createAck(cseq));
				if (!live)
					inDialog(call, event.getDialog().createRequest(Request.BYE));
				else if (call.connected == 0)
					connected(call);
			} else if (method.equals(Request.INVITE) && live && call.connected == 0
					&& event.getClientTransaction() == call.invite) {
				if (code == Response.TRYING)
					state(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
				else if (code < 200)
					state(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
				else if (code == Response.DECLINE)
					end(call, "Call declined");
				else {
					state(call, LinphoneCall.State.Error, failure(code, phrase));
					end(call, "Call failed");
				}
			} else if (method.equals(Request.REFER) && code >= 200 && code < 300 && live) {
				inDialog(call, call.dialog.createRequest(Request.BYE));
				end(call, "Call transferred");
			}
		} catch (Exception e) {
			listener.displayWarning(this, method + " answer not handled: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- messages

	private Request request(String method, String target, LinphoneAddress from, LinphoneAddress to, CallIdHeader callId, long cseq,
			String fromTag) throws Exception {
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headers.createViaHeader(host, port, ListeningPoint.UDP, null));
		Request request = messages.createRequest(addresses.createURI(target), method, callId, headers.createCSeqHeader(cseq, method),
				headers.createFromHeader(address(from), fromTag), headers.createToHeader(address(to), null), via,
				headers.createMaxForwardsHeader(70));
		request.addHeader(contact(from));
		request.addHeader(headers.createUserAgentHeader(java.util.Collections.singletonList(userAgent)));
		return request;
	}

	private Response response(Request request, int code, String toTag, String sdp) throws Exception {
		Response response = messages.createResponse(code, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (toTag != null && to.getTag() == null)
			to.setTag(toTag);
		if (code >= 200 && code < 300 && request.getMethod().equals(Request.INVITE)) {
			LinphoneAddress local = new LinphoneAddress(null, to.getAddress().getURI().toString());
			response.addHeader(contact(local));
		}
		if (sdp != null)
			response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		return response;
	}

	private Address address(LinphoneAddress a) throws Exception {
		Address address = addresses.createAddress(a.uri);
		if (a.getDisplayName() != null)
			address.setDisplayName(a.getDisplayName());
		return address;
	}

	private javax.sip.header.ContactHeader contact(LinphoneAddress who) throws Exception {
		return headers.createContactHeader(addresses.createAddress("sip:" + who.getUserName() + "@" + host + ":" + port));
	}

	private static String tag() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** The offer or answer: the enabled payload types, video only when the call and the core both have it. */
	private String sdp(LinphoneCall call, String direction) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(call.start).append(' ').append(System.currentTimeMillis())
				.append(" IN IP4 ").append(host).append("\r\ns=Talk\r\nc=IN IP4 ").append(host).append("\r\nt=0 0\r\n");
		media(sdp, "audio", audioPort, audioCodecs, direction);
		if (call.params.videoEnabled && (videoCapture || videoDisplay))
			media(sdp, "video", audioPort + 2, videoCodecs, direction);
		return sdp.toString();
	}

	private static void media(StringBuilder sdp, String kind, int port, PayloadType[] table, String direction) {
		StringBuilder maps = new StringBuilder();
		sdp.append("m=").append(kind).append(' ').append(port).append(" RTP/AVP");
		for (PayloadType pt : table) {
			if (pt.enabled) {
				sdp.append(' ').append(pt.number);
				maps.append("a=rtpmap:").append(pt.number).append(' ').append(pt.mime).append('/').append(pt.rate).append("\r\n");
			}
		}
		sdp.append("\r\n").append(maps).append("a=").append(direction).append("\r\n");
	}
}
