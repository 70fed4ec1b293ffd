package com.selravo.scannerapp.webservice
