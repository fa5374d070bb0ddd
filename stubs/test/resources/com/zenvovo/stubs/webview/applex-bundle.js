// STAND-IN for the EPCS sign-in bundle and the appliance behind it, which can't be had here. It
// answers the app's messages (document.iid.messageListener, android.dataForMessage,
// android.callback) from their params and from `config`, which the test or run puts in front of
// this file: the user's email and tenant, the modalities offered, the password and token code it
// accepts, how many factors a sign-in takes, the face key and the consent status.
var session = null;

function samlRequestInfo(xml) {
  function attribute(name) {
    var match = new RegExp(name + '="([^"]*)"').exec(xml);
    return match ? match[1] : "";
  }
  var issuer = /<(?:\w+:)?Issuer[^>]*>([^<]*)</.exec(xml);
  return { id: attribute("ID"), redirectUrl: attribute("AssertionConsumerServiceURL"),
           audience: issuer ? issuer[1] : "" };
}

function samlResponse(status, errorInfo) {
  var now = new Date().toISOString();
  return '<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" ID="_r' + session.request.id +
    '" InResponseTo="' + session.request.id + '" IssueInstant="' + now + '" Destination="' +
    session.request.redirectUrl + '"><samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:' +
    status + '"/>' + (errorInfo ? '<samlp:StatusMessage>' + errorInfo.code + '</samlp:StatusMessage>' : '') +
    '</samlp:Status>' + (status === "Success" ?
    '<saml:Assertion xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion"><saml:Subject><saml:NameID>' + config.email +
    '</saml:NameID></saml:Subject><saml:AudienceRestriction><saml:Audience>' + session.request.audience +
    '</saml:Audience></saml:AudienceRestriction><saml:AuthnStatement AuthnInstant="' + now + '" SessionIndex="' +
    session.passed.join("+") + '"/></saml:Assertion>' : '') + '</samlp:Response>';
}

function endSession(status, errorInfo) {
  var end = { requestInfo: { redirectUrl: session.request.redirectUrl, audience: session.request.audience,
                             requestId: session.request.id },
              samlToken: samlResponse(status, errorInfo) };
  if (errorInfo) {
    end.errorInfo = errorInfo;
  }
  return { endSessionSuccess: end };
}

function remainingModalities() {
  return config.modalities.filter(function (modality) { return session.passed.indexOf(modality) < 0; });
}

function startSession(samlToken) {
  session = { request: samlRequestInfo(samlToken), passed: [], events: [] };
  return { startSessionSuccess: { email: config.email, tenantId: config.tenantId,
           modalities: { current: config.modalities[0], others: config.modalities.slice(1) } } };
}

var handlers = {
  StartSession: function (params) {
    return startSession(params.samlToken);
  },
  RestartSession: function (params) {
    var request = session.request;
    var reply = startSession("");
    session.request = request;
    if (params.eventName) {
      session.events.push(params.eventName);
    }
    return reply;
  },
  AuthWithModality: function (params) {
    var accepted = params.modality === "Password" ? params.value === config.password
      : params.modality === "IdToken" ? params.value === config.tokenCode
      : params.modality === "Face" ? String(params.value).length > 0 : false;
    if (!accepted) {
      return { error: { code: "ApplexInvalidCredentialsError", message: "Incorrect " + params.modality } };
    }
    session.passed.push(params.modality);
    var remaining = remainingModalities();
    if (session.passed.length >= config.factors || remaining.length === 0) {
      return endSession("Success");
    }
    return { modalitySuccess: { modalities: { current: remaining[0], others: remaining.slice(1) } } };
  },
  InitFaceModality: function (params) {
    return { initFaceSuccess: { encryptionKeyBase64: config.faceKey } };
  },
  RequestConsentStatus: function (params) {
    return { consentStatusSuccess: config.consent };
  },
  SubmitConsentStatus: function (params) {
    config.consent.grantType = params.grantType;
    config.consent.residenceState = params.residenceState;
    return { submitConsentStatusSuccess: {} };
  },
  CancelSession: function (params) {
    return endSession("AuthnFailed", { code: params.errorCode, message: "Session cancelled" });
  }
};

document.iid = {
  messageListener: function (id, name) {
    var params = JSON.parse(String(android.dataForMessage(id)));
    var handler = handlers[name];
    var reply = handler ? handler(params)
      : { error: { code: "ApplexAuthError", message: "Unknown message " + name } };
    android.callback(id, JSON.stringify(reply));
  }
};

android.onInitialized();
